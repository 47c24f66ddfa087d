package stubs.camera;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the camera device behind the old android.hardware.Camera API. Robolectric's
 * ShadowCamera hands a picture callback an empty array; this one hands the JPEG callback the JPEG
 * of the scene in front of the lens, which the run sets, on the main looper as a device does. As a
 * device does, it refuses to open for an app without the camera permission.
 */
@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {

    /** The JPEG the lens sees. */
    public static volatile byte[] scene;

    @RealObject
    private Camera m_camera;

    @Implementation
    protected static Camera open(int cameraId) {
        if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(cameraId);
    }

    @Override
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            final Camera.PictureCallback jpeg) {
        final byte[] picture = scene;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(picture, m_camera);
            }
        });
    }
}
