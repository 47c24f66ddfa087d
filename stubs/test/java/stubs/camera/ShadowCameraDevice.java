package stubs.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the camera device behind the old android.hardware.Camera API. Robolectric's
 * ShadowCamera hands a picture callback an empty array; this one hands the JPEG callback the JPEG
 * of the scene in front of the lens, which the run sets, on the main looper as a device does.
 */
@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {

    /** The JPEG the lens sees. */
    public static volatile byte[] scene;

    @RealObject
    private Camera m_camera;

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
