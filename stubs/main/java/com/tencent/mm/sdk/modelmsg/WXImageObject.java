package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

import stubs.TargetApp;

/**
 * Stand-in for the WeChat SDK (no registry serves it): an image, kept as PNG bytes.
 */
public class WXImageObject {

    public byte[] imageData;

    public WXImageObject(Bitmap bmp) {
        imageData = TargetApp.png(bmp);
    }
}
