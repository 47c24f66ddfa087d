/*
 * Plain per-camera record filled by getCameraInfo; loading the class runs nativeInit through the
 * static block.
 */
package com.talverix.rinpoche;

public class RinpocheCameraInfo {
    public int m_camera_id;
    public int m_preivew_width;
    public int m_preivew_height;
    public int m_photo_width;
    public int m_photo_height;
    public int m_camera_flash;

    // native
    static {
        nativeInit();
    }

    private static native void nativeInit();
}
