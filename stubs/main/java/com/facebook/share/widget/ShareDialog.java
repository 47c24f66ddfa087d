package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import stubs.TargetApp;

/**
 * Stand-in for the Facebook SDK (its AARs on the registry do not resolve): hands the photos to
 * the Facebook app (com.facebook.katana) with an Intent, as PNG bytes.
 */
public class ShareDialog {

    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    public enum Mode {
        NATIVE,
    }

    private final Activity m_activity;

    public ShareDialog(Activity activity) {
        m_activity = activity;
    }

    public void show(SharePhotoContent content, Mode mode) {
        Bundle extras = new Bundle();
        int i = 0;
        for (SharePhoto photo : content.getPhotos()) {
            extras.putByteArray("photo" + i++, TargetApp.png(photo.getBitmap()));
        }
        TargetApp.send(m_activity, FACEBOOK_PACKAGE, extras);
    }
}
