package com.sina.weibo.sdk.api.share;

/**
 * Stand-in for the Weibo SDK (no registry serves it): the Weibo app's answer to a request.
 */
public class BaseResponse {

    public int errCode;
}
