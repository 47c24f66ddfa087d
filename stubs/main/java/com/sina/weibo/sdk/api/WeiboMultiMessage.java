package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Weibo SDK (no registry serves it): the content of one post.
 */
public class WeiboMultiMessage {

    public ImageObject mediaObject;
}
