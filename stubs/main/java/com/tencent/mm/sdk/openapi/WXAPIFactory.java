package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import stubs.TargetApp;

/**
 * Stand-in for the WeChat SDK (no registry serves it): sends a request to the WeChat app
 * (com.tencent.mm) with an Intent carrying the image, thumbnail, scene and transaction.
 */
public class WXAPIFactory {

    public static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static IWXAPI createWXAPI(final Context context, final String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return TargetApp.isInstalled(context, WECHAT_PACKAGE);
            }

            @Override
            public boolean sendReq(BaseReq req) {
                SendMessageToWX.Req msg = (SendMessageToWX.Req) req;
                Bundle extras = new Bundle();
                extras.putString("appId", appId);
                extras.putString("transaction", msg.transaction);
                extras.putInt("scene", msg.scene);
                extras.putByteArray("imageData", msg.message.mediaObject.imageData);
                extras.putByteArray("thumbData", msg.message.thumbData);
                return TargetApp.send(context, WECHAT_PACKAGE, extras);
            }
        };
    }
}
