package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import stubs.TargetApp;

/**
 * Stand-in for the QQ SDK (no registry serves it): hands the caller's bundle to the QQ app
 * (com.tencent.mobileqq) with an Intent, for QQ and for QZone.
 */
public class Tencent {

    public static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private final String m_app_id;

    private Tencent(String appId) {
        m_app_id = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, Object listener) {
        send(activity, params, "qq");
    }

    public void publishToQzone(Activity activity, Bundle params, Object listener) {
        send(activity, params, "qzone");
    }

    private void send(Activity activity, Bundle params, String target) {
        Bundle extras = new Bundle(params);
        extras.putString("appId", m_app_id);
        extras.putString("target", target);
        TargetApp.send(activity, QQ_PACKAGE, extras);
    }
}
