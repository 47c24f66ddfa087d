package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK (no registry serves it): a request to the WeChat app.
 */
public abstract class BaseReq {

    public String transaction;

    public abstract int getType();
}
