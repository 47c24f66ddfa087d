/*
 * Drives one camera2 device whose preview frames feed a texture that native code supplies, and
 * takes single JPEG photos from it. turnOnCamera picks a camera by facing and opens it with
 * callbacks on a handler thread. onOpened moves the shared state to OPENING, and the next
 * onRendering call builds the preview SurfaceTexture, capture session and repeating request, then
 * reports the result to native code as MSG_CAMERA_OPENED. After that, onRendering latches new
 * frames and rebuilds the preview session whenever the flash flag is raised, which both
 * setFlashType and takePhoto do. turnOffCamera releases everything and returns the state to NONE,
 * the only state from which turnOnCamera will open again.
 */
package com.talverix.rinpoche;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RinpocheCamera extends RinpocheCameraBase implements SurfaceTexture.OnFrameAvailableListener {

    /**
     * Its context provides the camera service, its post runs turnOffCamera away from device
     * callbacks, and requestRender follows each change that needs a redraw.
     */
    private GLSurfaceView m_glView = null;

    /**
     * Locked on its own, because camera callbacks delivered through m_handler set it while
     * onRendering and takePhoto read it.
     */
    private CameraStateInstance m_camera_state = new CameraStateInstance();
    /**
     * Set by turnOnCamera. getCameraId matches lenses against it, and takePhoto uses it to choose
     * how the photo is flipped.
     */
    private CameraIdentity m_camera_identity = CameraIdentity.CAMERA_IDENTITY_REAR_FACING;

    /**
     * Wraps the texture that native code hands out. It is created in _completeOpeningCamera and
     * released by turnOffCamera.
     */
    private SurfaceTexture m_camera_preview = null;
    /**
     * Kept after opening so createPreviewSession can rebuild the repeating request with a new
     * flash mode.
     */
    private CaptureRequest.Builder m_preview_builder = null;
    private Surface m_preview_surface = null;

    /**
     * Both sizes are the first entries of the camera's output size lists, read in turnOnCamera.
     * The preview size sets the SurfaceTexture buffers and the photo size sets the ImageReader.
     */
    private Size m_preview_size;
    private Size m_photo_size;

    private CameraDevice m_camera = null;
    /**
     * Set by onFrameAvailable and cleared by onRendering just before it latches a frame.
     */
    private boolean m_preview_updated = false;

    /**
     * Its handler carries every device, session and image callback. turnOnCamera starts a fresh
     * one and turnOffCamera stops it.
     */
    private RinpocheLoopHandler m_handler = null;

    /**
     * Null while no camera is open. It is created for each open from the device's flash
     * availability.
     */
    private FlashStateInstance m_flash_state = null;

    /**
     * The current preview session. It is dropped before each rebuild and on turn-off.
     */
    private CameraCaptureSession m_session = null;

    /**
     * A single shared instance, so every device callback posts the same turn-off to the view's
     * thread.
     */
    private final Runnable m_turn_off = new Runnable() {
        @Override
        public void run() {
            turnOffCamera();
        }
    };

    public RinpocheCamera(GLSurfaceView glView) {
        m_glView = glView;
    }

    /**
     * Records the wanted flash mode and always returns true. The change takes effect only when
     * onRendering sees the raised flag and rebuilds the preview session. With no camera open there
     * is no flash state, so only a render is requested. noCondUpdate forces a rebuild even when
     * the mode is unchanged.
     */
    public boolean setFlashType(FlashType flashType, boolean noCondUpdate) {

        if(null != m_flash_state) {
            m_flash_state.setFlashState(flashType, noCondUpdate);
        }

        m_glView.requestRender();

        return true;
    }

    /**
     * Returns the id of the first camera whose lens faces the way m_camera_identity asks. It
     * returns an empty string when nothing matches, when the manager is null, or when the scan
     * throws. Example: ids front then back with REAR_FACING skip the front one and return the back
     * id.
     */
    private String getCameraId(CameraManager manager) {

        String _cameraId = "";

        if(manager == null)
            return _cameraId;

        try {
            for (String _id: manager.getCameraIdList()) {
                CameraCharacteristics _characteristics = manager.getCameraCharacteristics(_id);
                switch (_characteristics.get(CameraCharacteristics.LENS_FACING)){
                    case CameraCharacteristics.LENS_FACING_FRONT:
                        if(CameraIdentity.CAMERA_IDENTITY_FRONT_FACING == m_camera_identity)
                            _cameraId = _id;
                        break;
                    case CameraCharacteristics.LENS_FACING_BACK:
                        if(CameraIdentity.CAMERA_IDENTITY_REAR_FACING == m_camera_identity)
                            _cameraId = _id;
                        break;
                    default:
                        break;
                }

                // Stops at the first match, so a later camera with the same facing is never
                // chosen.
                if(!_cameraId.isEmpty())
                    return _cameraId;
            }
        } catch (SecurityException e) {
            Log.e("Rinpoche", e.toString());
        } catch (Exception e) {
            Log.e("Rinpoche", e.toString());
        }

        return _cameraId;
    }

    /**
     * Lists front and back cameras with fixed ids 1 and 0, skipping any other facing. Flash is 0
     * when the camera reports it and -1 otherwise. Preview and photo sizes are the first entries
     * of the SurfaceHolder and JPEG output lists. Returns null instead of an empty list, and also
     * for a null manager or any exception, so callers must check for null.
     */
    public static ArrayList<RinpocheCameraInfo> getCameraInfo(CameraManager manager) {

        ArrayList<RinpocheCameraInfo> _list = null;

        if(manager == null)
            return _list;

        try {
            _list = new ArrayList<>();
            for (String _id: manager.getCameraIdList()) {
                CameraCharacteristics _characteristics = manager.getCameraCharacteristics(_id);
                RinpocheCameraInfo _info = new RinpocheCameraInfo();
                // Stays -1 when LENS_FACING is absent, which falls to the default case and drops
                // the camera.
                int _cameraType = -1;
                Integer _objCameraType = _characteristics.get(CameraCharacteristics.LENS_FACING);
                if(null != _objCameraType)
                    _cameraType = _objCameraType.intValue();

                switch (_cameraType) {
                    case CameraCharacteristics.LENS_FACING_FRONT:
                        _info.m_camera_id = 1;
                        break;
                    case CameraCharacteristics.LENS_FACING_BACK:
                        _info.m_camera_id = 0;
                        break;
                    default:
                        _info = null;
                        break;
                }
                if(null != _info) {
                    int _cameraFlash = -1;
                    Boolean _objFlash = _characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    if(null != _objFlash && _objFlash.booleanValue())
                        _cameraFlash = 0;

                    _info.m_camera_flash = _cameraFlash;
                    StreamConfigurationMap _map = _characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    Size _previewSize = _map.getOutputSizes(SurfaceHolder.class)[0];
                    _info.m_preivew_width = _previewSize.getWidth();
                    _info.m_preivew_height = _previewSize.getHeight();
                    Size _photoSize = _map.getOutputSizes(ImageFormat.JPEG)[0];
                    _info.m_photo_width = _photoSize.getWidth();
                    _info.m_photo_height = _photoSize.getHeight();
                    _list.add(_info);
                }
            }

            if(_list.isEmpty())
                _list = null;

        } catch (Exception e) {
            _list = null;
            e.printStackTrace();
        }

        return _list;
    }

    /**
     * Maps the flash state onto the AE and flash keys of a request. FLASH_OFF and FLASH_TORCH keep
     * AE on and set the flash mode explicitly, while FLASH_AUTO hands the flash to AE. A camera
     * without flash gets the red-eye auto-flash AE mode. It dereferences m_flash_state, so it must
     * only run while a camera is open.
     */
    private void _updateFlash(CaptureRequest.Builder builder) {
        if(m_flash_state.isAvailable()) {
            switch(m_flash_state.getFlashState()) {
                case FLASH_OFF:
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                    break;
                case FLASH_AUTO:
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                    break;
                case FLASH_TORCH:
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                    break;
                default:
                    break;
            }

        } else {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE);
        }
    }

    /**
     * Finishes an open once onRendering sees OPENING. It asks native code for a texture; a
     * non-positive name only requests a render, and with the state still OPENING the next
     * onRendering call tries again. With a texture, it builds the surface and request, moves to
     * IN_CONFIGURATION so it is not entered again, and creates the session. Native code learns the
     * outcome as MSG_CAMERA_OPENED with 1 for success or 0 for failure.
     */
    private void _completeOpeningCamera() {

        int _texName = NativeAPI.getNativeAPI().AppIO(6,1,0);
        if(_texName > 0) {
            Log.e("Rinpoche", String.format("*** Obtained texture for camera preview with tex-name is %d\n", _texName));
            m_camera_preview = new SurfaceTexture(_texName);
        } else {
            m_glView.requestRender();
        }
        if(null != m_camera_preview) {
            m_camera_preview.setOnFrameAvailableListener(this);
            // Sizes the texture's buffers to m_preview_size, so the preview stream is delivered at
            // that size.
            m_camera_preview.setDefaultBufferSize(m_preview_size.getWidth(), m_preview_size.getHeight());
            m_preview_surface = new Surface(m_camera_preview);
            try {
                m_preview_builder = m_camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                m_preview_builder.addTarget(m_preview_surface);
                m_camera_state.setState(CameraState.CAMERA_STATE_IN_CONFIGURATION);
                m_camera.createCaptureSession(Arrays.asList(m_preview_surface), new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        if(null != m_camera) {
                            m_session = session;
                            try {
                                m_preview_builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                                m_preview_builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                // Clears any flash change that was pending, because the request
                                // built here already carries the current mode. Without this,
                                // onRendering would rebuild the session at once.
                                m_flash_state.checkAndResetUpdateFlag();
                                _updateFlash(m_preview_builder);

                                // This callback only forwards to the base class; the frames
                                // themselves arrive through onFrameAvailable.
                                session.setRepeatingRequest(m_preview_builder.build(), new CameraCaptureSession.CaptureCallback() {
                                    @Override
                                    public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
                                        super.onCaptureStarted(session, request, timestamp, frameNumber);
                                    }

                                    @Override
                                    public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
                                        super.onCaptureProgressed(session, request, partialResult);
                                    }

                                    @Override
                                    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                                        super.onCaptureCompleted(session, request, result);
                                    }

                                    @Override
                                    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                                        super.onCaptureFailed(session, request, failure);
                                    }

                                    @Override
                                    public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                                        super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
                                    }

                                    @Override
                                    public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                                        super.onCaptureSequenceAborted(session, sequenceId);
                                    }
                                }, m_handler.getHandler());

                                // OPENED is set only after the repeating request is accepted, so
                                // onRendering starts latching frames and checking flash changes
                                // from here on.
                                m_camera_state.setState(CameraState.CAMERA_STATE_OPENED);
                                NativeAPI.getNativeAPI().postMessage(NativeAPI.MSG_CAMERA_OPENED, 1, null);
                                m_glView.requestRender();
                            } catch (Exception e) {
                                m_camera_state.setState(CameraState.CAMERA_STATE_FAILED);
                                NativeAPI.getNativeAPI().postMessage(NativeAPI.MSG_CAMERA_OPENED, 0, null);
                                e.printStackTrace();
                            }
                        } else {
                            // m_camera is null here only when turnOffCamera ran while the session
                            // was being configured.
                            Log.e("Rinpoche", "Invalid Camera Device!");
                            m_camera_state.setState(CameraState.CAMERA_STATE_FAILED);
                            NativeAPI.getNativeAPI().postMessage(NativeAPI.MSG_CAMERA_OPENED, 0, null);
                        }
                        m_glView.requestRender();
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                        // The state stays FAILED until turnOffCamera runs, and turnOnCamera
                        // refuses to open until then.
                        m_camera_state.setState(CameraState.CAMERA_STATE_FAILED);
                        NativeAPI.getNativeAPI().postMessage(NativeAPI.MSG_CAMERA_OPENED, 0, null);
                    }
                }, m_handler.getHandler());
            } catch (Exception e) {
                m_camera_state.setState(CameraState.CAMERA_STATE_FAILED);
                NativeAPI.getNativeAPI().postMessage(NativeAPI.MSG_CAMERA_OPENED, 0, null);
                Log.e("Rinpoche", e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts an open and returns true once the request is handed to the camera service; the real
     * outcome arrives later as MSG_CAMERA_OPENED. It returns false with no changes when the state
     * is not NONE, there is no camera service, or no camera faces the asked way. An exception
     * during setup rolls back through turnOffCamera instead.
     */
    public boolean turnOnCamera(CameraIdentity cameraIdentity) {

        if(CameraState.CAMERA_STATE_NONE != m_camera_state.getState())
            return false;

        CameraManager _manager = (CameraManager) m_glView.getContext().getSystemService(Context.CAMERA_SERVICE);

        if(null == _manager)
            return false;

        m_camera_identity = cameraIdentity;
        String _cameraId = getCameraId(_manager);

        if(_cameraId.isEmpty()) {
            Log.e("Rinpoche", "No camera");
            return false;
        }

        try {
            CameraCharacteristics _characteristics = _manager.getCameraCharacteristics(_cameraId);
            // If the flash key is absent, unboxing throws and the rollback below runs.
            if(_characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE).booleanValue()) {
                m_flash_state = new FlashStateInstance(true);
            } else {
                m_flash_state = new FlashStateInstance(false);
            }
            StreamConfigurationMap _map = _characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            m_preview_size = _map.getOutputSizes(SurfaceHolder.class)[0];
            m_photo_size = _map.getOutputSizes(ImageFormat.JPEG)[0];

            // A handler left over from an earlier open is stopped first, so only one thread
            // delivers callbacks.
            if(null != m_handler) {
                m_handler.stop();
                m_handler = null;
            }

            m_handler  = new RinpocheLoopHandler();
            m_handler.start();

            // INIT marks the open as pending until a device callback arrives or the rollback runs.
            m_camera_state.setState(CameraState.CAMERA_STATE_INIT);

            _manager.openCamera(_cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // Only stores the device and flags OPENING. The session is built later by
                    // onRendering, which is also where the native texture is requested.
                    m_camera = camera;
                    m_camera_state.setState(CameraState.CAMERA_STATE_OPENING);
                    m_glView.requestRender();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // Resets everything to NONE so that turnOnCamera can be called again. This
                    // thread is the one turnOffCamera stops, so the UI thread does it.
                    m_glView.post(m_turn_off);
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    // Every error code is handled the same way, with a full turn-off on the view's
                    // thread.
                    Log.e("Rinpoche", String.format("Camera error with errcode %d", error));
                    m_glView.post(m_turn_off);
                }
            }, m_handler.getHandler());

            return true;

        } catch (SecurityException e) {
            Log.e("Rinpoche", e.toString());
        } catch (Exception e) {
            Log.e("Rinpoche", e.toString());
        }

        // Back to NONE, with the handler thread stopped, so that a later call can open again.
        turnOffCamera();
        return false;
    }

    /**
     * Can be called in any state, and releases only the fields that are set. Closing the device
     * also ends its capture session, so m_session is just dropped. Always ends in NONE. It holds
     * the same lock as onRendering, so a frame never sees a half-released camera.
     */
    public synchronized void turnOffCamera() {
        // The device closes first, so its session stops before the handler and surfaces it uses
        // are released.
        if(null != m_camera) {
            m_camera.close();
            m_camera = null;
        }

        if(null != m_handler) {
            m_handler.stop();
            m_handler = null;
        }

        if(null != m_camera_preview) {
            // Detaching the listener first keeps a late frame from setting m_preview_updated or
            // requesting a render.
            m_camera_preview.setOnFrameAvailableListener(null);
            m_camera_preview.release();
            m_camera_preview = null;
        }

        if(null != m_preview_surface) {
            m_preview_surface.release();
            m_preview_surface = null;
        }

        m_flash_state = null;
        m_preview_builder = null;
        m_preview_updated = false;

        m_session = null;

        m_camera_state.setState(CameraState.CAMERA_STATE_NONE);
    }

    /**
     * Rebuilds the preview session on the existing surface and builder after a flash change,
     * applying the current flash mode. It does nothing once the device or surface is gone. Errors
     * are only printed and a failed configuration is ignored. That leaves m_session null with no
     * repeating request until the next flash change tries again.
     */
    private void createPreviewSession() {
        if(null != m_camera && null != m_preview_surface) {
            try {
                m_camera.createCaptureSession(Arrays.asList(m_preview_surface), new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {

                        if(null != m_camera) {
                            m_session = session;
                            try {
                                m_preview_builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                                m_preview_builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                // The request built next carries the current mode, so the flag
                                // raised for this change is consumed here.
                                m_flash_state.checkAndResetUpdateFlag();
                                _updateFlash(m_preview_builder);
                                session.setRepeatingRequest(m_preview_builder.build(), new CameraCaptureSession.CaptureCallback() {
                                    @Override
                                    public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
                                        super.onCaptureStarted(session, request, timestamp, frameNumber);
                                    }

                                    @Override
                                    public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
                                        super.onCaptureProgressed(session, request, partialResult);
                                    }

                                    @Override
                                    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                                        super.onCaptureCompleted(session, request, result);
                                    }

                                    @Override
                                    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                                        failure.getReason();
                                        super.onCaptureFailed(session, request, failure);
                                    }

                                    @Override
                                    public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                                        super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
                                    }

                                    @Override
                                    public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                                        super.onCaptureSequenceAborted(session, sequenceId);
                                    }
                                }, m_handler.getHandler());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {

                    }
                }, m_handler.getHandler());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the same lock as turnOffCamera. In OPENING it finishes the open. In OPENED it latches
     * the newest frame when one has arrived, and it rebuilds the preview session when the flash
     * flag is raised. Other states do nothing.
     */
    public synchronized void onRendering(NativeAPI nativeApi) {
        switch (m_camera_state.getState()) {
            case CAMERA_STATE_OPENING:
                _completeOpeningCamera();
                break;
            case CAMERA_STATE_OPENED:
                if(m_preview_updated) {
                    // Cleared before updateTexImage, so a frame arriving during the call sets the
                    // flag again and is latched on a later pass.
                    m_preview_updated = false;
                    m_camera_preview.updateTexImage();
                }
                // checkAndResetUpdateFlag consumes the flag, so one change causes one rebuild.
                // Example: setFlashType(FLASH_TORCH, false) from FLASH_OFF raises it, and this
                // pass stops the old request and creates a session whose request sets
                // FLASH_MODE_TORCH.
                if(null != m_flash_state && m_flash_state.checkAndResetUpdateFlag()) {
                    if(null != m_session) {
                        try {
                            // This can throw when the session was already replaced, such as by a
                            // photo session. The finally block drops it either way.
                            m_session.stopRepeating();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            m_session = null;
                        }
                    }
                    createPreviewSession();
                }
            default:
                break;
        }
    }

    /**
     * Takes one JPEG photo, and only in OPENED; otherwise it returns at once. Its new session,
     * holding an ImageReader and a second Surface on the preview texture, replaces the preview
     * session, which pauses the preview. The image is decoded, flipped by facing, rotated, and
     * posted as MSG_PHOTO_CANDIDATE_READY. Once the capture completes, or the session fails to
     * configure, setFlashType(FLASH_OFF, true) raises the flag so onRendering rebuilds the
     * preview.
     */
    public synchronized void takePhoto(final NativeAPI nativeApi) {

        if(CameraState.CAMERA_STATE_OPENED != m_camera_state.getState())
            return;

        try {
            // maxImages is 2, although each reader serves one photo and is closed after it.
            ImageReader _reader = ImageReader.newInstance(m_photo_size.getWidth(), m_photo_size.getHeight(),
                    ImageFormat.JPEG, 2);

            final List<Surface> _outputSurfaces = new ArrayList<Surface>(2);
            _outputSurfaces.add(_reader.getSurface());
            // A second Surface on the same texture. The still request does not target it, and it
            // is released when the capture completes.
            final Surface _previewSurface = new Surface(m_camera_preview);
            _outputSurfaces.add(_previewSurface);

            final CaptureRequest.Builder _captureBuilder = m_camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            _captureBuilder.addTarget(_reader.getSurface());
            _captureBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            _captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            _updateFlash(_captureBuilder);
            // Starts the AE precapture sequence within this same still request.
            _captureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);

            ImageReader.OnImageAvailableListener _readerListener = new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {

                    Image _frame = null;

                    try {
                        _frame = reader.acquireLatestImage();
                        // A JPEG Image has one plane holding the compressed bytes, so its whole
                        // buffer is copied out for decoding.
                        ByteBuffer _buf = _frame.getPlanes()[0].getBuffer();
                        byte[] _data = new byte[_buf.capacity()];
                        _buf.get(_data);

                        ImageUtils _image = new ImageUtils();
                        if(_image.load(_data)) {
                            // Rear and front images get different flips before the fixed
                            // 270-degree rotation.
                            if(CameraIdentity.CAMERA_IDENTITY_REAR_FACING == m_camera_identity)
                                _image.flip(false, true);
                            else
                                _image.flip(true, true);
                            //TODO:: Rotate according to orientation
                            _image.rotate(270);
                            ImageDataRgba _rgba = new ImageDataRgba(_image.getBitmap());
                            nativeApi.postMessage(NativeAPI.MSG_PHOTO_CANDIDATE_READY, 0, _rgba);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if(null != _frame)
                            _frame.close();
                        // One photo a reader: it is done with.
                        reader.close();
                    }
                }
            };

            // The image, capture and session callbacks all run on m_handler's thread, outside the
            // lock this method holds.
            _reader.setOnImageAvailableListener(_readerListener, m_handler.getHandler());
            final CameraCaptureSession.CaptureCallback _captureListener =
                    new CameraCaptureSession.CaptureCallback() {
                        @Override
                        public void onCaptureCompleted(CameraCaptureSession session,
                                                       CaptureRequest request, TotalCaptureResult result) {
                            super.onCaptureCompleted(session, request, result);

                            _captureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);

                            // Turns the flash off and forces the preview rebuild in onRendering,
                            // because this session replaced the preview one.
                            setFlashType(FlashType.FLASH_OFF, true);
                            _previewSurface.release();
                        }
                    };

            // Creating this session closes the current preview session, but m_session still refers
            // to it until onRendering drops it.
            m_camera.createCaptureSession(_outputSurfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    try {
                        session.capture(_captureBuilder.build(), _captureListener, m_handler.getHandler());

                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // No photo. As after one, the flash is turned off and the preview session
                    // that this one replaced is rebuilt.
                    setFlashType(FlashType.FLASH_OFF, true);
                }
            }, m_handler.getHandler());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Only flags the new frame; the texture itself is updated later in onRendering.
        m_preview_updated = true;
        m_glView.requestRender();
    }
}
