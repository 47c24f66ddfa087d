package com.talverix.rinpoche;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.engine.ShadowNativeAPI;
import stubs.media.MediaProvider;

/** Starts the app as its users do: LaunchActivity, then the RinpocheActivity it opens. */
final class AppRun {

    static final String[] PERMISSIONS = { Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA };

    private AppRun() {
    }

    static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    /** Runs the main looper, without moving its clock, until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) {
        // Counted, since the clock here is the looper's.
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            if (tries > 2000) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Builds the splash and waits until its data copy is done and it has scheduled what follows.
     * The tests share one class loader, so the app's process-wide state is first made new, as in
     * a new process.
     */
    static ActivityController<LaunchActivity> launch() {
        ShadowNativeAPI.reset();
        ReflectionHelpers.setStaticField(AndroidGalleryPhoto.class, "m_photo_thumbnail_map", new PhotoThumbnailMap());
        ReflectionHelpers.setStaticField(AndroidGalleryAlbum.class, "m_bucket_id_map", new BucketIdMap());
        ReflectionHelpers.setStaticField(RinpocheCameraDeprecated.class, "s_camera_info", null);
        ActivityController<LaunchActivity> splash = Robolectric.buildActivity(LaunchActivity.class).setup();
        waitFor(() -> shadowOf(splash.get()).getLastRequestedPermission() != null
                || !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
        return splash;
    }

    /** The device's media provider (the stand-in in stubs/), registered on first use in a test. */
    static ContentResolver media() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        if (!(resolver.acquireContentProviderClient(MediaStore.AUTHORITY).getLocalContentProvider() instanceof MediaProvider)) {
            Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        }
        return resolver;
    }

    /**
     * Writes a w x h JPEG (PNG when the name ends so), red above and blue below, with that EXIF
     * orientation (0: none).
     */
    static File image(File file, int w, int h, int orientation) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(bmp).drawRect(0, h / 2, w, h, blue);
        boolean png = file.getName().endsWith(".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return file;
    }

    /** Registers the file in the media provider, as the device's media scanner does. */
    static Uri addToMedia(File file, long dateAdded) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, file.getName().endsWith(".png") ? "image/png" : "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_ADDED, dateAdded);
        return media().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Launches with every permission granted and resumes the main screen it opens. */
    static ActivityController<RinpocheActivity> start() {
        media();
        grantPermissions();
        ActivityController<LaunchActivity> splash = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        splash.pause().stop().destroy();
        return Robolectric.buildActivity(RinpocheActivity.class, next).setup();
    }

    /** The last message the engine got with this code, after waiting for it. */
    static ShadowNativeAPI.Message lastMessage(int code) {
        waitFor(() -> ShadowNativeAPI.messages.stream().anyMatch(m -> m.code == code));
        ShadowNativeAPI.Message found = null;
        for (ShadowNativeAPI.Message m : ShadowNativeAPI.messages) {
            if (m.code == code) {
                found = m;
            }
        }
        return found;
    }
}
