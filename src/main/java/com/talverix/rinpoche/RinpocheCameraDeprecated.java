/*
 * Drives a camera through the legacy android.hardware.Camera API and feeds its preview into a GL
 * texture. The static getCameraInfo probes every front or rear camera once and caches a preview
 * size, photo size and flash flag for each one in s_camera_info, which the private load helpers
 * read from. turnOnCamera only moves the state to INIT and asks for a render, and the GL thread
 * then opens and configures the camera inside onRendering, binds a SurfaceTexture and starts the
 * preview. After that, onFrameAvailable sets a flag that the next onRendering consumes with
 * updateTexImage. Flash changes made through setFlashType are applied on the same render pass by
 * restarting the preview.
 */
package com.talverix.rinpoche;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class RinpocheCameraDeprecated extends RinpocheCameraBase implements SurfaceTexture.OnFrameAvailableListener {

    // members
    private GLSurfaceView						m_glView = null;

    /**
     * Moves from NONE to INIT in turnOnCamera, then to OPENED or FAILED in onRendering, and back
     * to NONE in turnOffCamera. turnOnCamera only proceeds from NONE.
     */
    private CameraStateInstance					m_camera_state = new CameraStateInstance();
    private CameraIdentity						m_camera_identity = CameraIdentity.CAMERA_IDENTITY_REAR_FACING;
    private Camera								m_camera = null;
    /**
     * Set by onFrameAvailable and cleared by onRendering just before updateTexImage, so each batch
     * of new frames is latched once on the GL thread.
     */
    private boolean								m_preview_updated = false;
    private SurfaceTexture						m_camera_preview = null;
    private int									m_preview_width;
    private int									m_preview_height;
    private int									m_photo_width;
    private int									m_photo_height;
    /**
     * Created lazily by setFlashType and dropped by turnOffCamera, so flash is configured when the
     * camera opens only if setFlashType ran before that.
     */
    private FlashStateInstance					m_flash_state = null;
    /**
     * Sensor orientation in degrees, recorded by getPhysicalCameraId and used by takePhoto to
     * rotate the picture back.
     */
    private int									m_rotation = 0;

    /**
     * Process-wide cache filled by getCameraInfo. It stays null when no front or rear camera was
     * found or when probing threw, and every load helper returns false while it is null.
     */
    private static ArrayList<RinpocheCameraInfo> s_camera_info = null;

    // constructor
    public RinpocheCameraDeprecated(GLSurfaceView glView) {
        Log.e("Rinpoche", String.format("Deprecated camera is being used. Android version = %d\n", Build.VERSION.SDK_INT));

        m_glView = glView;
    }

    // function
    public static ArrayList<RinpocheCameraInfo> getCameraInfo(int viewWidth, int viewHeight) {
        if(s_camera_info == null) {
            try {
                int _numOfCameras = Camera.getNumberOfCameras();
                for( int i = 0; i < _numOfCameras; ++i ) {
                    RinpocheCameraInfo _cInfo = new RinpocheCameraInfo();
                    Camera.CameraInfo	_info = new Camera.CameraInfo();
                    Camera.getCameraInfo( i,  _info );
                    // camera id: 1 = front facing, 0 = rear facing
                    if( Camera.CameraInfo.CAMERA_FACING_FRONT == _info.facing )
                        _cInfo.m_camera_id = 1;
                    else if( Camera.CameraInfo.CAMERA_FACING_BACK == _info.facing )
                        _cInfo.m_camera_id = 0;
                    else
                        continue;

                    // The camera is released right after getParameters, and every size and flash
                    // query below works only on that Parameters object.
                    Camera _camera = Camera.open(i);
                    Camera.Parameters _parameters = _camera.getParameters();
                    _camera.release();

                    Camera.Size _previewSize = _parameters.getPreviewSize();
                    // Picks the supported preview size whose pixel area is nearest the view's
                    // area; only the product counts, so the view's orientation does not matter.
                    // Example: a 1080x1920 view gives 2,073,600, so 1920x1080 (difference 0) beats
                    // 1280x720 (difference 1,151,520). With the strict less-than, the earlier list
                    // entry wins a tie. The default preview size is kept only if the list is
                    // empty.
                    int _glViewSize = viewWidth * viewHeight;
                    List<Camera.Size>   _lst = _parameters.getSupportedPreviewSizes();
                    int _diff = Integer.MAX_VALUE;
                    for(Camera.Size _sz : _lst) {
                        int _area = _sz.width * _sz.height;
                        if( Math.abs( _area - _glViewSize ) < _diff ) {
                            _diff = Math.abs( _area - _glViewSize );
                            _previewSize = _sz;
                        }
                    }
                    _cInfo.m_preivew_width = _previewSize.width;
                    _cInfo.m_preivew_height = _previewSize.height;

                    Camera.Size _photoSize = _parameters.getPictureSize();
                    _lst = _parameters.getSupportedPictureSizes();
                    // Only picture sizes with at least the preview's area are considered, and
                    // among them the one with the closest width/height ratio wins. Example: for a
                    // 1920x1080 preview (ratio 1.778), 3840x2160 (difference 0) beats 4000x3000
                    // (ratio 1.333, difference 0.444). If no size is large enough, the current
                    // picture size stays.
                    float _previewRatio = (float)_previewSize.width / (float)_previewSize.height;
                    int _previewArea = _previewSize.width * _previewSize.height;
                    float _ratioDiff = Float.MAX_VALUE;
                    for(Camera.Size _sz : _lst) {
                        int _area = _sz.width * _sz.height;
                        if( _area >= _previewArea ) {
                            float _curRatio = (float)_sz.width / (float)_sz.height;
                            if( Math.abs(_curRatio - _previewRatio) < _ratioDiff ) {
                                _ratioDiff = Math.abs(_curRatio - _previewRatio);
                                _photoSize = _sz;
                            }
                        }
                    }
                    _cInfo.m_photo_width = _photoSize.width;
                    _cInfo.m_photo_height = _photoSize.height;

                    // Flash is recorded as -1 (none) when the mode list is null, empty, or holds
                    // only "off", and as 0 otherwise; isFlashAvailable tests for a value of at
                    // least 0.
                    List<String> _flashMode = _parameters.getSupportedFlashModes();
                    if( _flashMode == null )
                        _cInfo.m_camera_flash = -1;
                    else if(_flashMode.isEmpty() || (1 == _flashMode.size() && 0 == _flashMode.get(0).compareTo( Camera.Parameters.FLASH_MODE_OFF )) )
                        _cInfo.m_camera_flash = -1;
                    else
                        _cInfo.m_camera_flash = 0;

                    // Created only when the first front or rear camera is found, so the cache
                    // stays null if there is none.
                    if( s_camera_info == null )
                        s_camera_info = new ArrayList<RinpocheCameraInfo>();
                    s_camera_info.add(_cInfo);
                }
            }
            catch( Exception e ) {
                s_camera_info = null;
            }
        }
        return s_camera_info;
    }

    /**
     * Returns the index of the first camera whose facing matches, or -1 when none matches or the
     * identity is neither front nor rear, since no other case is handled. Its side effect is to
     * store that camera's orientation in m_rotation. turnOnCamera uses it as an existence check,
     * and onRendering uses it for the actual index.
     */
    private int getPhysicalCameraId(CameraIdentity cameraIdentity) {
        int _numOfCameras = Camera.getNumberOfCameras();
        for( int i = 0; i < _numOfCameras; ++i ) {
            Camera.CameraInfo	_info = new Camera.CameraInfo();
            Camera.getCameraInfo( i,  _info );
            switch( cameraIdentity ) {
                case CAMERA_IDENTITY_FRONT_FACING:
                    if( _info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
                        m_rotation = _info.orientation;
                        return i;
                    }
                    break;

                case CAMERA_IDENTITY_REAR_FACING:
                    if( _info.facing == Camera.CameraInfo.CAMERA_FACING_BACK ) {
                        m_rotation = _info.orientation;
                        return i;
                    }
                    break;
            }
        }
        return -1;
    }

    /**
     * Maps the identity to the cache's id convention (1 front, 0 rear) and copies the first
     * matching entry. When it returns false the fields keep their previous values (0 before any
     * load), and onRendering ignores the result. The cache is filled only by getCameraInfo, so
     * that must run before the camera opens.
     */
    private boolean loadPreviewSize(CameraIdentity identity) {
        if( s_camera_info != null ) {
            int _id = -1;
            switch( identity ) {
                case CAMERA_IDENTITY_FRONT_FACING:
                    _id = 1;
                    break;

                case CAMERA_IDENTITY_REAR_FACING:
                    _id = 0;
                    break;
            }

            for(RinpocheCameraInfo _info : s_camera_info) {
                if( _info.m_camera_id == _id ) {
                    m_preview_width = _info.m_preivew_width;
                    m_preview_height = _info.m_preivew_height;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same lookup as loadPreviewSize, but copies the cached photo size.
     */
    private boolean loadPhotoSize(CameraIdentity identity) {
        if( s_camera_info != null ) {
            int _id = -1;
            switch( identity ) {
                case CAMERA_IDENTITY_FRONT_FACING:
                    _id = 1;
                    break;

                case CAMERA_IDENTITY_REAR_FACING:
                    _id = 0;
                    break;
            }

            for(RinpocheCameraInfo _info : s_camera_info) {
                if( _info.m_camera_id == _id ) {
                    m_photo_width = _info.m_photo_width;
                    m_photo_height = _info.m_photo_height;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only when a cached entry for this facing recorded a flash mode other than off. It is
     * false whenever the cache is missing.
     */
    private boolean isFlashAvailable( CameraIdentity identity ) {
        if( s_camera_info != null ) {
            int _id = -1;
            switch( identity ) {
                case CAMERA_IDENTITY_FRONT_FACING:
                    _id = 1;
                    break;

                case CAMERA_IDENTITY_REAR_FACING:
                    _id = 0;
                    break;
            }

            for(RinpocheCameraInfo _info : s_camera_info) {
                if( _info.m_camera_id == _id )
                    return _info.m_camera_flash >= 0;
            }
        }
        return false;
    }

    /**
     * On first use, creates the flash state with the availability of the current identity, which
     * is rear before any turnOnCamera. The render request lets onRendering apply the change on the
     * GL thread. It returns true in every case.
     */
    public synchronized boolean setFlashType(FlashType flashType, boolean noCondUpdate) {
        if( m_flash_state == null )
            m_flash_state = new FlashStateInstance(isFlashAvailable(m_camera_identity));
        m_flash_state.setFlashState(flashType, noCondUpdate);

        m_glView.requestRender();
        return true;
    }

    /**
     * Does not open the camera. It only accepts the request from NONE with no camera held and a
     * matching physical camera, and the render it requests triggers the opening in onRendering. It
     * returns false when already INIT, OPENED or FAILED.
     */
    public synchronized boolean turnOnCamera(CameraIdentity cameraIdentity) {
        if( CameraState.CAMERA_STATE_NONE == m_camera_state.getState() && m_camera == null && getPhysicalCameraId(cameraIdentity) >= 0 ) {
            m_camera_identity = cameraIdentity;
            m_camera_state.setState(CameraState.CAMERA_STATE_INIT);

            m_glView.requestRender();
            return true;
        }
        return false;
    }

    /**
     * Detaches the frame listener before releasing the texture, so the released texture no longer
     * reaches this object. Clearing the flash state makes the next setFlashType recompute
     * availability for the new identity. Returning to NONE lets turnOnCamera run again.
     */
    public synchronized void turnOffCamera() {
        if( m_camera != null ) {
            m_camera.stopPreview();
            m_camera.release();
            m_camera = null;
        }
        if( m_camera_preview != null ) {
            m_camera_preview.setOnFrameAvailableListener(null);
            m_camera_preview.release();
            m_camera_preview = null;
        }
        m_flash_state = null;
        m_preview_updated = false;
        m_camera_state.setState(CameraState.CAMERA_STATE_NONE);
    }

    /**
     * Runs on the GL thread from onDrawFrame and is not synchronized itself. It reports INIT
     * outcomes through MSG_CAMERA_OPENED with 1 for success and 0 for failure. If no texture name
     * is obtained, the state stays INIT with the camera already open, so a later pass skips
     * configuration and retries only the texture. States other than INIT and OPENED do nothing.
     */
    public void onRendering(final NativeAPI nativeApi) {
        switch( m_camera_state.getState() ) {
            case CAMERA_STATE_INIT:
                int _camera_id = getPhysicalCameraId(m_camera_identity);
                if( _camera_id < 0 ) {
                    m_camera_state.setState(CameraState.CAMERA_STATE_FAILED);
                    nativeApi.postMessage(NativeAPI.MSG_CAMERA_OPENED, 0, null);
                }
                else {
                    if( m_camera == null ) {
                        try {
                            m_camera = Camera.open(_camera_id);
                        }
                        catch( RuntimeException e ) {
                            // Held by another app, or access denied.
                            m_camera_state.setState(CameraState.CAMERA_STATE_FAILED);
                            nativeApi.postMessage(NativeAPI.MSG_CAMERA_OPENED, 0, null);
                            // Leaves the switch with the state at FAILED, so later passes do
                            // nothing until turnOffCamera resets it.
                            break;
                        }
                        Camera.Parameters _parameters = m_camera.getParameters();
                        // A failing setParameters is only logged, so the camera keeps its own
                        // sizes and opening continues.
                        loadPreviewSize(m_camera_identity);
                        _parameters.setPreviewSize( m_preview_width, m_preview_height );
                        loadPhotoSize(m_camera_identity);
                        _parameters.setPictureSize( m_photo_width, m_photo_height );
                        try {
                            m_camera.setParameters(_parameters);
                        }
                        catch( Exception e ) {
                            Log.e("Rinpoche", "Failed to set camera preview size & picture size" );
                            e.printStackTrace();
                        }

                        // Parameters are read again after each set, so a rejected earlier change
                        // is not sent again. Each setting also gets its own call, so one
                        // unsupported value does not block the others.
                        _parameters = m_camera.getParameters();
                        // Continuous-picture focus is requested unless the current mode is fixed;
                        // compareTo returns 0 only for equal strings.
                        if( 0 != Camera.Parameters.FOCUS_MODE_FIXED.compareTo(_parameters.getFocusMode()) ) {
                            _parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                            try {
                                m_camera.setParameters(_parameters);
                            }
                            catch( Exception e ) {
                                Log.e("Rinpoche", "Failed to set camera focus mode" );
                                e.printStackTrace();
                            }
                        }

                        if( m_flash_state != null ) {
                            _parameters = m_camera.getParameters();
                            // The flag is cleared here because this setting is applied now, so the
                            // OPENED branch does not restart the preview for it again.
                            m_flash_state.checkAndResetUpdateFlag();
                            switch( m_flash_state.getFlashState() ) {
                                case FLASH_AUTO:
                                    _parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                                    break;

                                case FLASH_TORCH:
                                    _parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                    break;

                                case FLASH_OFF:
                                    _parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                    break;
                            }

                            try {
                                m_camera.setParameters(_parameters);
                            }
                            catch( Exception e ) {
                                Log.e("Rinpoche", "Failed to set camera flash mode" );
                                e.printStackTrace();
                            }
                        }
                    }

                    if( m_camera_preview == null ) {
                        // Only a positive texture name from the native side is accepted.
                        int _texName = nativeApi.AppIO(6, 1, 0);
                        if( _texName > 0 ) {
                            m_camera_preview = new SurfaceTexture(_texName);
                            m_camera_preview.setOnFrameAvailableListener(this);
                        }
                    }

                    if( m_camera_preview != null ) {
                        try {
                            // The texture must be attached before startPreview so that frames
                            // reach onFrameAvailable. Any failure here marks FAILED and reports 0.
                            m_camera.setPreviewTexture(m_camera_preview);
                            m_camera.startPreview();
                            m_camera_state.setState(CameraState.CAMERA_STATE_OPENED);
                            nativeApi.postMessage(NativeAPI.MSG_CAMERA_OPENED, 1, null);
                        } catch( Exception e ) {
                            m_camera_state.setState(CameraState.CAMERA_STATE_FAILED);
                            nativeApi.postMessage(NativeAPI.MSG_CAMERA_OPENED, 0, null);
                            e.printStackTrace();
                        }
                    }
                }
                break;

            case CAMERA_STATE_OPENED:
                // updateTexImage needs the GL context, which is why it runs here and not in
                // onFrameAvailable. The flag is cleared first, so a frame that arrives during the
                // update triggers another pass.
                if( m_preview_updated ) {
                    m_preview_updated = false;
                    m_camera_preview.updateTexImage();
                }

                // A flash change stops the preview, sets the mode and restarts it. A setParameters
                // failure is swallowed and the preview restarts anyway.
                if( m_flash_state != null && m_flash_state.checkAndResetUpdateFlag() ) {
                    m_camera.stopPreview();

                    Camera.Parameters _parameters = m_camera.getParameters();
                    switch( m_flash_state.getFlashState() ) {
                        case FLASH_AUTO:
                            _parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                            break;

                        case FLASH_TORCH:
                            _parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            break;

                        case FLASH_OFF:
                            _parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            break;
                    }

                    try {
                        m_camera.setParameters(_parameters);
                    }
                    catch( Exception e ) {
                        e.printStackTrace();
                    }
                    m_camera.startPreview();
                }

                break;
        }
    }

    /**
     * Works only while OPENED. The third takePicture argument is the JPEG callback, so data holds
     * the compressed picture. The callback resets flash to off in every case, even when data is
     * null or loading fails.
     */
    public synchronized void takePhoto (final NativeAPI nativeApi ) {
        if( CameraState.CAMERA_STATE_OPENED == m_camera_state.getState() ) {
            m_camera.takePicture(null, null, new Camera.PictureCallback() {
                public void onPictureTaken(byte[] data, Camera camera) {
                    if( data != null ) {
                        // The EXIF orientation is only logged; the rotation below comes from
                        // m_rotation.
                        int _exif_orientation = ImageUtils.getOrientation(data);
                        Log.e("Rinpoche", String.format("Taken Picture with Exif orientation is %d", _exif_orientation));

                        ImageUtils _image = new ImageUtils();
                        if (_image.load(data)) {
                            // Rear-camera pictures are flipped, then every picture is rotated back
                            // by the sensor orientation from getPhysicalCameraId.
                            if( CameraIdentity.CAMERA_IDENTITY_REAR_FACING == m_camera_identity )
                                _image.flip(false, true);
                            _image.rotate(-m_rotation);

                            // The result is posted to the native side as RGBA, and nothing is
                            // posted when loading fails.
                            ImageDataRgba _rgba = new ImageDataRgba(_image.getBitmap());
                            nativeApi.postMessage(NativeAPI.MSG_PHOTO_CANDIDATE_READY, 0, _rgba);
                        }
                    }
                    setFlashType(FlashType.FLASH_OFF, true);
                }
            });
        }
    }

    /**
     * Only records the event and asks for a render, leaving updateTexImage to onRendering on the
     * GL thread.
     */
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        m_preview_updated = true;
        m_glView.requestRender();
    }
}
