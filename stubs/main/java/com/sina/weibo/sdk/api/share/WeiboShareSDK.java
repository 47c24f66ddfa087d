package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import stubs.TargetApp;

/**
 * Stand-in for the Weibo SDK (no registry serves it): sends a post to the Weibo app
 * (com.sina.weibo) with an Intent carrying the image, thumbnail and transaction.
 */
public class WeiboShareSDK {

    public static final String WEIBO_PACKAGE = "com.sina.weibo";

    public static IWeiboShareAPI createWeiboAPI(final Context context, final String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                return true;
            }

            @Override
            public boolean isWeiboAppInstalled() {
                return TargetApp.isInstalled(context, WEIBO_PACKAGE);
            }

            @Override
            public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
                Bundle extras = new Bundle();
                extras.putString("appKey", appKey);
                extras.putString("transaction", request.transaction);
                extras.putByteArray("imageData", request.multiMessage.mediaObject.imageData);
                extras.putByteArray("thumbData", request.multiMessage.mediaObject.thumbData);
                return TargetApp.send(activity, WEIBO_PACKAGE, extras);
            }
        };
    }
}
