package stubs.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

/**
 * Stand-in for a Camera2 device's still capture: Robolectric's session takes a capture request
 * and does nothing. This one writes the JPEG of the scene in front of the lens
 * (ShadowCameraDevice.scene) into each ImageReader that the request targets, then reports the
 * capture completed, on the caller's handler, as a device does.
 */
@Implements(CameraCaptureSessionImpl.class)
public class ShadowCaptureSession extends ShadowCameraCaptureSessionImpl {

    @RealObject
    private CameraCaptureSession m_session;

    @Override
    @Implementation
    protected int capture(final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback,
            Handler handler) {
        final byte[] picture = ShadowCameraDevice.scene;
        new Handler(handler != null ? handler.getLooper() : Looper.getMainLooper()).post(() -> {
            for (Surface target : request.getTargets()) {
                ShadowJpegImageReader.deliver(target, picture);
            }
            if (callback != null) {
                callback.onCaptureCompleted(m_session, request, null);
            }
        });
        return 1;
    }
}
