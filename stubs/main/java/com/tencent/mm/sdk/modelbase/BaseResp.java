package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK (no registry serves it): the WeChat app's answer to a request.
 */
public abstract class BaseResp {

    public int errCode;

    public static class ErrCode {
        public static final int ERR_OK = 0;
        public static final int ERR_USER_CANCEL = -2;
        public static final int ERR_AUTH_DENIED = -4;
    }
}
