package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import stubs.TargetApp;

/**
 * Stand-in for the Weibo SDK (no registry serves it): an image and its thumbnail, as PNG bytes.
 */
public class ImageObject {

    public byte[] imageData;
    public byte[] thumbData;

    public void setImageObject(Bitmap bmp) {
        imageData = TargetApp.png(bmp);
    }

    public void setThumbImage(Bitmap bmp) {
        thumbData = TargetApp.png(bmp);
    }
}
