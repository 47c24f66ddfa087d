package com.sina.weibo.sdk.api.share;

/**
 * Stand-in for the Weibo SDK (no registry serves it): receives the Weibo app's answers.
 */
public interface IWeiboHandler {

    interface Response {
        void onResponse(BaseResponse baseResp);
    }
}
