/*
 * Renders GL frames and routes camera commands to one of two backends, chosen on every call by
 * IsCamera2Available: RinpocheCamera when it is true, RinpocheCameraDeprecated otherwise. The
 * camera methods and onDrawFrame are synchronized on the renderer, so commands from other threads
 * cannot interleave with the per-frame onRendering step. A backend is created lazily by
 * turnOnCamera and discarded by turnOffCamera, which onPause also calls.
 */
package com.talverix.rinpoche;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class RinpocheGLRenderer implements GLSurfaceView.Renderer {

    // members
    private NativeAPI					m_nativeAPI;
    private RinpocheGLView              m_glView;
    private RinpocheCamera              m_camera = null;
    private RinpocheCameraDeprecated	m_deprecated_camera = null;
    /**
     * Set only when the backend accepts turnOnCamera, and reset to NONE by turnOffCamera.
     */
    private RinpocheCameraBase.CameraIdentity m_current_camera = RinpocheCameraBase.CameraIdentity.CAMERA_IDENTITY_NONE;
    private int							m_rotation = 0;


    // constructor
    public RinpocheGLRenderer( NativeAPI _nativeApi, RinpocheGLView _glView ) {
        m_nativeAPI = _nativeApi;
        m_glView = _glView;
    }

    // callback
    public void onResume() {
    }
    public void onPause() {
        turnOffCamera();
    }

    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        m_nativeAPI.AppIO( 0, 0, 0);
    }

    /**
     * The camera step runs before the native frame call, so the preview texture is refreshed
     * earlier in the same frame.
     */
    public synchronized void onDrawFrame(GL10 unused) {
        if( RinpocheCameraBase.IsCamera2Available() ) {
            if( m_camera != null )
                m_camera.onRendering(m_nativeAPI);
        }
        else {
            if( m_deprecated_camera != null )
                m_deprecated_camera.onRendering(m_nativeAPI);
        }

        m_nativeAPI.AppIO( 3, 0, 0 );
    }

    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        // The native side receives the new surface size after the viewport is set.
        m_nativeAPI.AppIO(5, width, height);
    }

    public synchronized void setFlashType(RinpocheCameraBase.FlashType flashType) {
        if( RinpocheCameraBase.IsCamera2Available() ) {
            if( m_camera != null )
                m_camera.setFlashType(flashType, false);
        }
        else {
            if( m_deprecated_camera != null )
                m_deprecated_camera.setFlashType(flashType, false);
        }
    }

    /**
     * If the backend refuses, for example because it is already on, m_current_camera keeps its
     * previous value.
     */
    public synchronized void turnOnCamera(RinpocheCameraBase.CameraIdentity whichOne, int rotation) {
        m_rotation = rotation;

        if( RinpocheCameraBase.IsCamera2Available() ) {
            if( m_camera == null )
                m_camera = new RinpocheCamera(m_glView);
            if( m_camera.turnOnCamera(whichOne) )
                m_current_camera = whichOne;
        }
        else {
            if( m_deprecated_camera == null )
                m_deprecated_camera = new RinpocheCameraDeprecated(m_glView);
            if( m_deprecated_camera.turnOnCamera(whichOne) )
                m_current_camera = whichOne;
        }
    }

    /**
     * The backend is dropped so that the next turnOnCamera builds a fresh instance.
     */
    public synchronized void turnOffCamera() {
        if( RinpocheCameraBase.IsCamera2Available() ) {
            if( m_camera != null ) {
                m_camera.turnOffCamera();
                m_camera = null;
            }
        }
        else {
            if( m_deprecated_camera != null ) {
                m_deprecated_camera.turnOffCamera();
                m_deprecated_camera = null;
            }
        }
        m_current_camera = RinpocheCameraBase.CameraIdentity.CAMERA_IDENTITY_NONE;
    }

    public synchronized void takePhoto() {
        if( RinpocheCameraBase.IsCamera2Available() ) {
            if( m_camera != null )
                m_camera.takePhoto( m_nativeAPI );
        }
        else {
            if( m_deprecated_camera != null )
                m_deprecated_camera.takePhoto( m_nativeAPI );
        }
    }
}
