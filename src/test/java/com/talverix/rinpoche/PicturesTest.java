/*
 * Exercises the main screen's picture requests by calling onNativeMessage on the NativeAPI
 * singleton as the engine would and idling the main looper. Each test then reads the activity's
 * reply from ShadowNativeAPI's recorded messages or from the intents it started. Helpers fake
 * installed packages, a documents provider and the picker's answer. The tests cover sharing flags,
 * how loaded pictures are turned and scaled, how content and document URIs become file paths,
 * camera capture, saving to the album and media store, and the share sent to each app.
 */
package com.talverix.rinpoche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import stubs.engine.ShadowNativeAPI;

/** Pictures in and out: sharing flags, load a picture, take a photo, save to the album, share. */
@RunWith(RobolectricTestRunner.class)
public class PicturesTest {

    /**
     * Test pictures are written under the DCIM folder of the emulated external storage.
     */
    private static final File DCIM = new File(Environment.getExternalStorageDirectory(), "DCIM");

    private static void engineAsks(int event, Object obj) {
        // The arg is always 0; idling afterwards runs what the activity posted to the main looper,
        // so its reply is recorded before the caller asserts.
        NativeAPI.getNativeAPI().onNativeMessage(event, 0, obj);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void install(Activity activity, String... packageNames) {
        for (String name : packageNames) {
            // Each PackageInfo carries only a package name, the one thing the tests below vary.
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
    }

    /** Asks for a picture, then answers the picker; the path the engine got (null for none). */
    private static String pick(RinpocheActivity activity, int result, Uri picked) {
        // Cleared first so lastMessage can only find the reply to this pick, not one left by an
        // earlier pick.
        ShadowNativeAPI.messages.clear();
        engineAsks(NativeAPI.OS_LOAD_PICTURE, null);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // With a null URI the reply intent simply has no data, which is how a cancelled pick is
        // answered.
        shadowOf(activity).receiveResult(picker, result, new Intent().setData(picked));
        // The cast keeps a null obj, which is how a pick that yields no picture is reported.
        return (String) AppRun.lastMessage(NativeAPI.OS_PICTURE_LOADED).obj;
    }

    /** Makes the documents provider of that authority known, as the device's is. */
    private static void addDocumentsProvider(Activity activity, String authority) {
        ProviderInfo documents = new ProviderInfo();
        documents.authority = authority;
        // The package is the authority minus its last segment, so
        // com.android.providers.media.documents gives com.android.providers.media.
        documents.packageName = authority.substring(0, authority.lastIndexOf('.'));
        documents.name = "DocumentsProvider";
        ResolveInfo resolve = new ResolveInfo();
        resolve.providerInfo = documents;
        // Registered under DocumentsContract.PROVIDER_INTERFACE because
        // DocumentsContract.isDocumentUri looks an authority up among the providers resolving that
        // intent; without it URIs of this authority are not document URIs.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(DocumentsContract.PROVIDER_INTERFACE), resolve);
    }

    private static Bitmap decode(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static boolean reddish(int color) {
        // Mid-range thresholds accept red whose shade JPEG compression has shifted, and reject
        // other colours.
        return Color.red(color) > 128 && Color.blue(color) < 128;
    }

    @Test
    public void sharingFlagsFollowInstalledApps() {
        ActivityController<RinpocheActivity> main = AppRun.start();
        ShadowNativeAPI.messages.clear();
        install(main.get(), "com.tencent.mobileqq", "com.facebook.katana");
        // The packages are installed after start, so the activity is paused and resumed before the
        // query, and the answer is expected to reflect them.
        main.pause().resume();
        engineAsks(NativeAPI.OS_SHARING_APP_QUERY, null);
        SharingAppInfoPack pack = (SharingAppInfoPack) AppRun.lastMessage(NativeAPI.OS_SHARING_APP_RESPONSE).obj;
        // Seven entries come back; every one but share-weibo must report 1 and that one 0, and the
        // entry's name is the assertion message so a failure points at it.
        assertEquals(7, pack.getCount());
        for (int i = 0; i < pack.getCount(); i++) {
            SharingAppInfo app = (SharingAppInfo) pack.getAppStatusByIndex(i);
            assertEquals(app.m_app_name, app.m_app_name.equals("share-weibo") ? 0 : 1, app.m_is_installed);
        }
        main.pause().stop().destroy();
    }

    @Test
    public void pickedPictureIsRotatedScaledAndHandedOn() throws Exception {
        ActivityController<RinpocheActivity> main = AppRun.start();
        // A 2000 x 1000 picture with orientation 6 turns upright to 1000 x 2000, then is scaled so
        // its longest edge is 1536: 1000 * 1536 / 2000 gives the 768 width expected.
        File photo = AppRun.image(new File(DCIM, "big.jpg"), 2000, 1000, 6);
        Bitmap loaded = BitmapFactory.decodeFile(pick(main.get(), Activity.RESULT_OK, Uri.fromFile(photo)));
        assertEquals(768, loaded.getWidth());
        assertEquals(1536, loaded.getHeight());
        // Rotated 90 degrees clockwise: the red top is now on the right.
        assertTrue(reddish(loaded.getPixel(700, 768)));
        // x 700 lies near the right edge of the 768-wide result and x 60 near the left, both at
        // mid-height 768.
        assertFalse(reddish(loaded.getPixel(60, 768)));
        main.pause().stop().destroy();
    }

    @Test
    public void scalingKeepsTheRatioUnderTheLongestEdge() throws Exception {
        ActivityController<RinpocheActivity> main = AppRun.start();
        // Each row is source width and height, then expected width and height: the longest edge is
        // capped at 1536 with the ratio kept, so 1000 x 2000 becomes 768 x 1536, a 2000 square
        // 1536 x 1536, and 300 x 200 stays as it is, never scaled up.
        int[][] cases = { { 1000, 2000, 768, 1536 }, { 2000, 2000, 1536, 1536 }, { 300, 200, 300, 200 } };
        for (int[] c : cases) {
            File photo = AppRun.image(new File(DCIM, c[0] + "x" + c[1] + ".jpg"), c[0], c[1], 0);
            Bitmap loaded = BitmapFactory.decodeFile(pick(main.get(), Activity.RESULT_OK, Uri.fromFile(photo)));
            assertEquals(c[2], loaded.getWidth());
            assertEquals(c[3], loaded.getHeight());
        }
        main.pause().stop().destroy();
    }

    @Test
    public void exifRotationsAreApplied() throws Exception {
        ActivityController<RinpocheActivity> main = AppRun.start();
        // orientation, then whether red stands at the top, right, bottom and left afterwards.
        Object[][] cases = { { 3, "bottom" }, { 8, "left" }, { 1, "top" } };
        for (Object[] c : cases) {
            // Square 200 x 200 pictures keep their size whatever the turn, so the same probe
            // points serve every case.
            File photo = AppRun.image(new File(DCIM, "r" + c[0] + ".jpg"), 200, 200, (Integer) c[0]);
            Bitmap b = BitmapFactory.decodeFile(pick(main.get(), Activity.RESULT_OK, Uri.fromFile(photo)));
            // Probes the middle of each edge 10 px in; red at none of top, bottom or left counts
            // as right.
            String red = reddish(b.getPixel(100, 10)) ? "top" : reddish(b.getPixel(100, 190)) ? "bottom"
                    : reddish(b.getPixel(10, 100)) ? "left" : "right";
            assertEquals("orientation " + c[0], c[1], red);
        }
        main.pause().stop().destroy();
    }

    @Test
    public void pickerUrisOfTheMediaProviderAreResolved() throws Exception {
        ActivityController<RinpocheActivity> main = AppRun.start();
        File png = AppRun.image(new File(DCIM, "shot.png"), 40, 30, 0);
        // The content URI from addToMedia must resolve to a path ending in .png whose decoded
        // width is the 40 written.
        Uri content = AppRun.addToMedia(png, 1);
        String fromContent = pick(main.get(), Activity.RESULT_OK, content);
        assertTrue(fromContent.endsWith(".png"));
        assertEquals(40, BitmapFactory.decodeFile(fromContent).getWidth());

        // A document URI of the media documents provider, with document id image:<row id>, must
        // resolve to the same picture, checked here by its height of 30.
        addDocumentsProvider(main.get(), "com.android.providers.media.documents");
        Uri document = DocumentsContract.buildDocumentUri("com.android.providers.media.documents",
                "image:" + ContentUris.parseId(content));
        String fromDocument = pick(main.get(), Activity.RESULT_OK, document);
        assertNotNull(fromDocument);
        assertEquals(30, BitmapFactory.decodeFile(fromDocument).getHeight());
        main.pause().stop().destroy();
    }

    @Test
    public void cancelledUnresolvedOrUndecodablePictureGivesNull() throws Exception {
        ActivityController<RinpocheActivity> main = AppRun.start();
        assertNull(pick(main.get(), Activity.RESULT_CANCELED, null));
        File junk = new File(DCIM, "junk.jpg");
        // The file first receives a picture, then is overwritten with three bytes, so it exists
        // under a .jpg name but cannot be decoded.
        Files.write(AppRun.image(junk, 10, 10, 0).toPath(), new byte[] { 1, 2, 3 });
        assertNull(pick(main.get(), Activity.RESULT_OK, Uri.fromFile(junk)));
        // A media row that is gone, and a download whose id is not a number: no path.
        assertNull(pick(main.get(), Activity.RESULT_OK,
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 999)));
        // Registered first so the URI counts as a document URI and is turned down for its id
        // rather than its authority.
        addDocumentsProvider(main.get(), "com.android.providers.downloads.documents");
        assertNull(pick(main.get(), Activity.RESULT_OK,
                DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "msf:12")));
        main.pause().stop().destroy();
    }

    @Test
    public void noSharedFolderAsksForWritePermissionAndExits() {
        // An external storage state of unknown is neither mounted nor read-only; the activity is
        // then expected to show the write-permission note instead of resuming the engine.
        ShadowEnvironment.setExternalStorageState("unknown");
        ActivityController<RinpocheActivity> main = AppRun.start();
        AlertDialog note = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.get().getString(R.string.write_permission_request), shadowOf(note).getMessage().toString());
        assertFalse(ShadowNativeAPI.resumed);
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.get().isFinishing());
        main.pause();
        // After that exit, pausing reports pausedWithSave as TRUE, where a normal pause in
        // MainScreenTest reports FALSE.
        assertEquals(Boolean.TRUE, ShadowNativeAPI.pausedWithSave);
        main.stop().destroy();
    }

    @Test
    public void cameraAppPhotoIsHandedOnAndCancelGivesNull() throws Exception {
        ActivityController<RinpocheActivity> main = AppRun.start();
        RinpocheActivity activity = main.get();
        File output = new File(activity.getCacheDir(), "capture.jpg");
        // The engine passes the output path as the message object; the capture intent must carry
        // it as a file URI in EXTRA_OUTPUT.
        engineAsks(NativeAPI.OS_TAKE_PHOTO, output.getAbsolutePath());
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertEquals(Uri.fromFile(output), capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The test writes the photo to that path itself, as a camera app would, and returns null
        // data, so the picture has to be read from the output path.
        AppRun.image(output, 64, 48, 0);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        // Only the 64 px width of whatever path comes back is checked; it need not be capture.jpg
        // itself.
        String temp = (String) AppRun.lastMessage(NativeAPI.OS_PICTURE_LOADED).obj;
        assertEquals(64, BitmapFactory.decodeFile(temp).getWidth());

        ShadowNativeAPI.messages.clear();
        engineAsks(NativeAPI.OS_TAKE_PHOTO, output.getAbsolutePath());
        capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(capture, Activity.RESULT_CANCELED, null);
        // A cancelled capture still sends OS_PICTURE_LOADED, with a null object.
        assertNull(AppRun.lastMessage(NativeAPI.OS_PICTURE_LOADED).obj);
        main.pause().stop().destroy();
    }

    @Test
    public void savedImageGoesToTheAlbumAndTheGallery() {
        ActivityController<RinpocheActivity> main = AppRun.start();
        RinpocheActivity activity = main.get();
        // The file counts below assume this album folder holds nothing else when the test starts.
        File album = new File(Environment.getExternalStorageDirectory(), "Pictures/Rinpoche");
        for (int saved = 1; saved <= 2; saved++) {
            ShadowNativeAPI.messages.clear();
            // Each save of a 50 x 40 bitmap must add one file, show the image_saved toast and
            // report the Rinpoche album with its running count: 1 after the first save, 2 after
            // the second.
            engineAsks(NativeAPI.OS_SAVE_TO_LOCAL, Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888));
            assertEquals(saved, album.listFiles().length);
            assertEquals(activity.getString(R.string.image_saved), ShadowToast.getTextOfLatestToast());
            AlbumInfo info = (AlbumInfo) ((AlbumInfoResponser) AppRun.lastMessage(NativeAPI.OS_ALBUM_UPDATED).obj)
                    .getAlbumInfoByIndex(0);
            assertEquals("Rinpoche", info.m_album_name);
            assertEquals(saved, info.m_photos_in_album);
        }
        // Both saves must also appear as media-store rows, the first with the PNG MIME type.
        try (Cursor rows = AppRun.media().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media.MIME_TYPE }, null, null, null)) {
            assertEquals(2, rows.getCount());
            rows.moveToFirst();
            assertEquals("image/png", rows.getString(0));
        }
        main.pause().stop().destroy();
    }

    @Test
    public void sharesReachTheirAppsScaled() {
        ActivityController<RinpocheActivity> main = AppRun.start();
        RinpocheActivity activity = main.get();
        install(activity, "com.tencent.mm", "com.sina.weibo", "com.tencent.mobileqq", "com.facebook.katana");
        // From 2048 x 1024, the scaled shares expect 1024 x 512 images with 120 x 60 thumbnails,
        // each checked by one side only, while the file and photo shares keep the full 2048 width.
        Bitmap image = Bitmap.createBitmap(2048, 1024, Bitmap.Config.ARGB_8888);

        int[] wechat = { NativeAPI.OS_SHARE_TO_WECHAT, NativeAPI.OS_SHARE_TO_TIMELINE };
        // scene 0 goes with OS_SHARE_TO_WECHAT and 1 with OS_SHARE_TO_TIMELINE, by index into the
        // array above; both must target com.tencent.mm.
        for (int scene = 0; scene < 2; scene++) {
            engineAsks(wechat[scene], image);
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals("com.tencent.mm", sent.getPackage());
            assertEquals(scene, sent.getIntExtra("scene", -1));
            assertEquals(1024, decode(sent.getByteArrayExtra("imageData")).getWidth());
            assertEquals(120, decode(sent.getByteArrayExtra("thumbData")).getWidth());
        }

        engineAsks(NativeAPI.OS_SHARE_TO_WEIBO, image);
        Intent weibo = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.sina.weibo", weibo.getPackage());
        assertEquals(512, decode(weibo.getByteArrayExtra("imageData")).getHeight());
        assertEquals(60, decode(weibo.getByteArrayExtra("thumbData")).getHeight());

        // The QQ and QZone shares get the picture as files under a package-named folder in public
        // Documents rather than as bytes in the intent.
        String shared = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                + "/com.talverix.rinpoche/";
        engineAsks(NativeAPI.OS_SHARE_TO_QQ, image);
        // Only the extras of this intent are read; its package is not checked, unlike the QZone
        // intent below.
        Bundle qq = shadowOf(activity).getNextStartedActivity().getExtras();
        assertTrue(qq.getString("imageLocalUrl").startsWith(shared));
        assertEquals(2048, BitmapFactory.decodeFile(qq.getString("imageLocalUrl")).getWidth());
        engineAsks(NativeAPI.OS_SHARE_TO_QQZONE, image);
        Intent qzone = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", qzone.getPackage());
        ArrayList<String> urls = qzone.getStringArrayListExtra("imageUrl");
        assertTrue(new File(urls.get(0)).isFile() && urls.get(0).startsWith(shared));

        engineAsks(NativeAPI.OS_SHARE_TO_FACEBOOK, image);
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.katana", facebook.getPackage());
        // The com.facebook.katana share carries the full-size image bytes under photo0.
        assertEquals(2048, decode(facebook.getByteArrayExtra("photo0")).getWidth());
        main.pause().stop().destroy();
    }

    @Test
    public void shareToAnAppNotInstalledSendsNothing() {
        ActivityController<RinpocheActivity> main = AppRun.start();
        Bitmap image = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        // No sharing app is installed in this test; the QZone and timeline shares are not tried.
        int[] shares = { NativeAPI.OS_SHARE_TO_WECHAT, NativeAPI.OS_SHARE_TO_WEIBO, NativeAPI.OS_SHARE_TO_QQ,
                NativeAPI.OS_SHARE_TO_FACEBOOK };
        for (int share : shares) {
            engineAsks(share, image);
        }
        // null here means none of the four requests started any activity.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        main.pause().stop().destroy();
    }
}
