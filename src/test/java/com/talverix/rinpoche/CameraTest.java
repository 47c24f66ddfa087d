/*
 * Robolectric tests of the in-app camera, driven the way the engine drives it: each event goes
 * through NativeAPI.onNativeMessage, the main looper is idled, and the test reads what the stubbed
 * engine received in ShadowNativeAPI.messages and ShadowNativeAPI.appIO. Fake cameras are
 * registered before AppRun.start, either through ShadowCameraManager (camera2) or through
 * ShadowCamera (the old Camera API). Small helpers reach the renderer's private fields by
 * reflection to read the preview request, the camera state or the old camera's parameters. Results
 * that arrive later are polled with AppRun.waitFor. Every test ends by pausing, stopping and
 * destroying the main activity.
 */
package com.talverix.rinpoche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.camera.ShadowCameraDevice;
import stubs.engine.ShadowNativeAPI;

/** The in-app camera, its capture, and rendering. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    /** How a camera lists its JPEG sizes. */
    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;

    /**
     * Registers a camera2 device with the given facing and flash flag, and one output size in each
     * of two formats.
     */
    private static void addCamera2(String id, int facing, boolean flash) {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        // The PRIVATE size comes back in camera info as the preview size and the BLOB size as the
        // photo size, as camera2InfoOpenFlashAndClose checks (preview width 1280, photo height
        // 480).
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, new Size(1280, 720))
                .addOutputSize(HAL_PIXEL_FORMAT_BLOB, new Size(640, 480)).build());
        // The ids are strings here, but the camera info reports them as the ints 0 and 1.
        shadowOf(manager).addCamera(id, characteristics);
    }

    /**
     * Clearing messages first means AppRun.lastMessage only finds replies to this event. appIO is
     * not cleared here, so it keeps every command since start.
     */
    private static void engineAsks(int event, int controlId) {
        ShadowNativeAPI.messages.clear();
        NativeAPI.getNativeAPI().onNativeMessage(event, controlId, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The AppIO commands the engine got, in order. */
    private static List<Integer> appIO() {
        // Keeps only element 0 of each recorded call, the command code; further elements are its
        // arguments, as surfaceAndFramesReachTheEngine reads from [1] and [2].
        List<Integer> cmds = new ArrayList<>();
        for (int[] call : ShadowNativeAPI.appIO) {
            cmds.add(call[0]);
        }
        return cmds;
    }

    @Test
    public void surfaceAndFramesReachTheEngine() {
        ActivityController<RinpocheActivity> main = AppRun.start();
        RinpocheGLView view = ReflectionHelpers.getField(main.get(), "m_glView");
        // Waits until a command 3 has been recorded before the order of the commands is checked.
        AppRun.waitFor(() -> appIO().contains(3));
        List<Integer> cmds = appIO();
        int created = cmds.indexOf(0);
        assertTrue(created >= 0);
        // Finds the first command 5 after the first command 0. indexOf on the sublist gives an
        // offset, and adding created maps it back into appIO; for example, commands [0, 5, 3] give
        // created 0, offset 1 and call 1.
        int[] changed = ShadowNativeAPI.appIO.get(cmds.subList(created, cmds.size()).indexOf(5) + created);
        // The arguments of that command 5 must be the GL view's size.
        assertEquals(view.getWidth(), changed[1]);
        assertEquals(view.getHeight(), changed[2]);
        // A 3 must come after the 0, not only before it.
        assertTrue(cmds.lastIndexOf(3) > created);

        // With appIO cleared, the resume event alone has to produce another 3.
        ShadowNativeAPI.appIO.clear();
        engineAsks(NativeAPI.OS_CAMERA_RESUME, 0);
        AppRun.waitFor(() -> appIO().contains(3));
        main.pause().stop().destroy();
    }

    @Test
    public void camera2InfoOpenFlashAndClose() {
        // Both cameras are registered before start: a back camera with a flash and a front camera
        // without one.
        addCamera2("0", CameraCharacteristics.LENS_FACING_BACK, true);
        addCamera2("1", CameraCharacteristics.LENS_FACING_FRONT, false);
        ActivityController<RinpocheActivity> main = AppRun.start();
        engineAsks(NativeAPI.OS_QUERY_CAMERA_INFO, 0);
        // arg 1 says cameras were found; obj carries the list of RinpocheCameraInfo.
        ShadowNativeAPI.Message info = AppRun.lastMessage(NativeAPI.MSG_CAMERA_INFO_RESPONSE);
        assertEquals(1, info.arg);
        @SuppressWarnings("unchecked")
        List<RinpocheCameraInfo> cameras = (List<RinpocheCameraInfo>) info.obj;
        assertEquals(2, cameras.size());
        assertEquals(0, cameras.get(0).m_camera_id);
        // The flash field is 0 for the camera with a flash and -1 for the one without.
        assertEquals(0, cameras.get(0).m_camera_flash);
        assertEquals(1280, cameras.get(0).m_preivew_width);
        assertEquals(480, cameras.get(0).m_photo_height);
        assertEquals(1, cameras.get(1).m_camera_id);
        assertEquals(-1, cameras.get(1).m_camera_flash);

        // controlId picks the camera by index. The check for command 6 covers every call since
        // start, because appIO was not cleared.
        engineAsks(NativeAPI.OS_CAMERA_OPEN, 0);
        assertEquals(1, AppRun.lastMessage(NativeAPI.MSG_CAMERA_OPENED).arg);
        assertTrue(appIO().contains(6));
        main.pause().stop().destroy();
    }

    /**
     * Reads m_glView on the activity and then m_glRenderer on that view, both by reflection.
     */
    private static RinpocheGLRenderer renderer(RinpocheActivity activity) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "m_glView"), "m_glRenderer");
    }

    /**
     * Reads one key from the CaptureRequest.Builder kept by the renderer's current camera, that
     * is, the request the preview repeats.
     */
    private static <T> T previewSetting(RinpocheActivity activity, CaptureRequest.Key<T> key) {
        CaptureRequest.Builder builder = ReflectionHelpers.getField(
                ReflectionHelpers.getField(renderer(activity), "m_camera"), "m_preview_builder");
        return builder.get(key);
    }

    /**
     * Polls, since a flash change rebuilds the preview request later. value.equals(null) is false,
     * so a missing setting just keeps the wait going.
     */
    private static <T> void waitForPreview(RinpocheActivity activity, CaptureRequest.Key<T> key, T value) {
        AppRun.waitFor(() -> value.equals(previewSetting(activity, key)));
    }

    /** Photographs a 40 x 20 scene, red above blue: the engine gets it 20 x 40, red on the right. */
    private static void takePhotoOfScene(RinpocheActivity activity) throws Exception {
        // AppRun.image draws the top half red and the bottom half blue, so the side the red ends
        // up on shows how the photo was turned.
        File scene = AppRun.image(new File(activity.getCacheDir(), "scene.jpg"), 40, 20, 0);
        // The stubbed camera device is handed these bytes.
        ShadowCameraDevice.scene = Files.readAllBytes(scene.toPath());
        engineAsks(NativeAPI.OS_CAMERA_TAKE_PHOTO, 0);
        // The captured photo reaches the engine as an ImageDataRgba.
        ImageDataRgba photo = (ImageDataRgba) AppRun.lastMessage(NativeAPI.MSG_PHOTO_CANDIDATE_READY).obj;
        assertEquals(20, photo.getWidth());
        assertEquals(40, photo.getHeight());
        // Index 20 * 20 + 18 is row 20, the middle of 40 rows, column 18 near the right edge, so
        // it must be red. The next line checks column 1 near the left edge, which must not be red.
        assertTrue(Color.red(photo.getData()[20 * 20 + 18]) > 128);
        assertTrue(Color.red(photo.getData()[20 * 20 + 1]) < 128);
    }

    /**
     * Opens the camera at this index and requires a success reply (arg 1).
     */
    private static void open(int which) {
        engineAsks(NativeAPI.OS_CAMERA_OPEN, which);
        assertEquals(1, AppRun.lastMessage(NativeAPI.MSG_CAMERA_OPENED).arg);
    }

    @Test
    public void camera2FlashRebuildsThePreviewAndCloseLetsItReopen() {
        addCamera2("0", CameraCharacteristics.LENS_FACING_BACK, true);
        addCamera2("1", CameraCharacteristics.LENS_FACING_FRONT, false);
        ActivityController<RinpocheActivity> main = AppRun.start();
        RinpocheActivity activity = main.get();
        open(0);
        // Flash values 2, 1 and 0 are checked here as torch, auto-flash exposure and off. Each is
        // awaited before the next is sent.
        engineAsks(NativeAPI.OS_CAMERA_SET_FLASH, 2);
        waitForPreview(activity, CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        engineAsks(NativeAPI.OS_CAMERA_SET_FLASH, 1);
        waitForPreview(activity, CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
        engineAsks(NativeAPI.OS_CAMERA_SET_FLASH, 0);
        waitForPreview(activity, CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);

        // Closing drops the renderer's camera, so the open that follows builds a new one.
        engineAsks(NativeAPI.OS_CAMERA_CLOSE, 0);
        assertNull(ReflectionHelpers.getField(renderer(activity), "m_camera"));
        open(1);
        // The front camera has no flash: auto flash with red-eye reduction is asked for instead.
        engineAsks(NativeAPI.OS_CAMERA_SET_FLASH, 2);
        waitForPreview(activity, CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE);

        // A camera that goes away is turned off, and opens again.
        RinpocheCamera camera = ReflectionHelpers.getField(renderer(activity), "m_camera");
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).triggerDisconnect();
        // The camera counts as turned off once its state is CAMERA_STATE_NONE.
        AppRun.waitFor(() -> RinpocheCameraBase.CameraState.CAMERA_STATE_NONE
                == ReflectionHelpers.<RinpocheCameraBase.CameraStateInstance>getField(camera, "m_camera_state").getState());
        open(1);
        main.pause().stop().destroy();
    }

    @Test
    public void camera2CapturesFlippedAndTurnedThenFlashIsOff() throws Exception {
        // Only a back camera with a flash exists in this test.
        addCamera2("0", CameraCharacteristics.LENS_FACING_BACK, true);
        ActivityController<RinpocheActivity> main = AppRun.start();
        RinpocheActivity activity = main.get();
        open(0);
        // The torch is on before the capture, so the wait after the photo shows that the capture
        // turned the flash off.
        engineAsks(NativeAPI.OS_CAMERA_SET_FLASH, 2);
        waitForPreview(activity, CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);

        // Flipped upside down, then turned 270 degrees.
        takePhotoOfScene(activity);
        waitForPreview(activity, CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        main.pause().stop().destroy();
    }

    @Test
    public void withoutCamerasNothingIsListedOrOpened() {
        // Only camera 0 exists, so asking to open index 1 must leave no current camera.
        addCamera2("0", CameraCharacteristics.LENS_FACING_BACK, true);
        ActivityController<RinpocheActivity> main = AppRun.start();
        engineAsks(NativeAPI.OS_CAMERA_OPEN, 1);
        engineAsks(NativeAPI.OS_CAMERA_TAKE_PHOTO, 0);
        assertEquals(RinpocheCameraBase.CameraIdentity.CAMERA_IDENTITY_NONE,
                ReflectionHelpers.getField(renderer(main.get()), "m_current_camera"));
        // Each engineAsks clears messages, so this emptiness check covers what the take-photo
        // event left behind.
        assertTrue(ShadowNativeAPI.messages.isEmpty());
        main.pause().stop().destroy();

        // Removes every camera registered with the manager, so the second start sees none.
        ShadowCameraManager.reset();
        main = AppRun.start();
        engineAsks(NativeAPI.OS_QUERY_CAMERA_INFO, 0);
        assertEquals(0, AppRun.lastMessage(NativeAPI.MSG_CAMERA_INFO_RESPONSE).arg);
        // With no cameras, the reply has arg 0 and no list.
        assertNull(AppRun.lastMessage(NativeAPI.MSG_CAMERA_INFO_RESPONSE).obj);
        // The same manufacturer as in the old-camera test is set here, and with no old cameras
        // added the reply is still 0.
        ShadowBuild.setManufacturer("Xiaomi");
        engineAsks(NativeAPI.OS_QUERY_CAMERA_INFO, 0);
        assertEquals(0, AppRun.lastMessage(NativeAPI.MSG_CAMERA_INFO_RESPONSE).arg);
        main.pause().stop().destroy();
    }

    /**
     * Adds an old-API camera with its facing and sensor orientation.
     */
    private static void addOldCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Reads the android.hardware.Camera held by the renderer's m_deprecated_camera.
     */
    private static Camera oldCamera(RinpocheActivity activity) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(renderer(activity), "m_deprecated_camera"), "m_camera");
    }

    @Test
    public void oldCameraOpensCapturesFlippedAndTurnedThenFlashIsOff() throws Exception {
        // With this manufacturer set before start, the cameras reported are the ones added through
        // ShadowCamera, not through camera2.
        ShadowBuild.setManufacturer("Xiaomi");
        addOldCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addOldCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        ActivityController<RinpocheActivity> main = AppRun.start();
        RinpocheActivity activity = main.get();
        engineAsks(NativeAPI.OS_QUERY_CAMERA_INFO, 0);
        @SuppressWarnings("unchecked")
        List<RinpocheCameraInfo> cameras = (List<RinpocheCameraInfo>) AppRun.lastMessage(NativeAPI.MSG_CAMERA_INFO_RESPONSE).obj;
        assertEquals(2, cameras.size());
        // Of 320x240 and 640x480, the preview nearest the 320x470 view; the photo nearest its ratio.
        assertEquals(320, cameras.get(0).m_preivew_width);
        assertEquals(240, cameras.get(0).m_photo_height);
        assertEquals(0, cameras.get(0).m_camera_flash);
        assertEquals(1, cameras.get(1).m_camera_id);

        open(0);
        // Opening applies the chosen 320-wide preview size to the camera's parameters.
        assertEquals(320, oldCamera(activity).getParameters().getPreviewSize().width);
        engineAsks(NativeAPI.OS_CAMERA_SET_FLASH, 2);
        // On the old API, flash value 2 shows up as the "torch" flash mode string, which is polled
        // until it appears.
        AppRun.waitFor(() -> "torch".equals(oldCamera(activity).getParameters().getFlashMode()));

        // Flipped upside down, then turned back by the sensor's 90 degrees.
        takePhotoOfScene(activity);
        AppRun.waitFor(() -> "off".equals(oldCamera(activity).getParameters().getFlashMode()));

        // A camera that refuses to open is reported, and the next open works.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        engineAsks(NativeAPI.OS_CAMERA_OPEN, 0);
        assertEquals(0, AppRun.lastMessage(NativeAPI.MSG_CAMERA_OPENED).arg);
        AppRun.grantPermissions();
        open(0);
        main.pause().stop().destroy();
    }
}
