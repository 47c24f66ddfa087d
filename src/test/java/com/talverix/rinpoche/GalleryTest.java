/*
 * Robolectric tests of the gallery. Image files are written under external storage and registered
 * in the stub media provider with a date added, and then the app is started. The test sends each
 * engine request through NativeAPI.onNativeMessage and reads the replies from
 * ShadowNativeAPI.messages. Albums are grouped by folder and named after it, with ids starting at
 * 100, as the asserts show. Thumbnails are read back as 256 x 256 files. Because AppRun.image
 * paints the top half red and the bottom half blue, the reddish checks tell how each image was
 * turned.
 */
package com.talverix.rinpoche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.engine.ShadowNativeAPI;

/** The gallery: albums, photo thumbnails and opening a photo. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Two folders, so the photos below form two albums.
     */
    private static final File CAMERA = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
    private static final File TRIPS = new File(Environment.getExternalStorageDirectory(), "Pictures/Trips");

    /** Camera: wide.jpg (newest, 3000x1000, EXIF 90), tall.png, small.jpg; Trips: square.jpg. */
    private static ActivityController<RinpocheActivity> startWithPhotos() throws Exception {
        // The date added orders the photos, newest first: wide.jpg (30), tall.png (20), small.jpg
        // (10).
        AppRun.addToMedia(AppRun.image(new File(CAMERA, "small.jpg"), 600, 400, 0), 10);
        AppRun.addToMedia(AppRun.image(new File(TRIPS, "square.jpg"), 400, 400, 0), 15);
        AppRun.addToMedia(AppRun.image(new File(CAMERA, "tall.png"), 300, 500, 0), 20);
        AppRun.addToMedia(AppRun.image(new File(CAMERA, "wide.jpg"), 3000, 1000, 6), 30);
        return AppRun.start();
    }

    /**
     * Clears messages, so every message read afterwards is a reply to this request.
     */
    private static void engineAsks(int event, int controlId, Object obj) {
        ShadowNativeAPI.messages.clear();
        NativeAPI.getNativeAPI().onNativeMessage(event, controlId, obj);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for both the album list and the album covers. The covers stay in messages for callers
     * such as albumsAreListedThenTheirCovers to read.
     */
    private static AlbumInfo[] albums() {
        engineAsks(NativeAPI.OS_ENUM_ALBUMS, 0, null);
        AlbumInfoResponser list = (AlbumInfoResponser) AppRun.lastMessage(NativeAPI.OS_ALBUM_UPDATED).obj;
        AppRun.lastMessage(NativeAPI.OS_ALBUM_THUMBNAIL_UPDATED);
        AlbumInfo[] albums = new AlbumInfo[list.getCount()];
        for (int i = 0; i < albums.length; i++) {
            albums[i] = (AlbumInfo) list.getAlbumInfoByIndex(i);
        }
        return albums;
    }

    /**
     * Fails with the missing name when no album matches.
     */
    private static AlbumInfo album(String name) {
        for (AlbumInfo info : albums()) {
            if (info.m_album_name.equals(name)) {
                return info;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Every thumbnail file must decode as 256 x 256.
     */
    private static Bitmap thumbnail(String file) {
        Bitmap bmp = BitmapFactory.decodeFile(file);
        assertEquals(256, bmp.getWidth());
        assertEquals(256, bmp.getHeight());
        return bmp;
    }

    /**
     * Red high and blue low, which holds in the red half of AppRun.image's pictures and not in the
     * blue half.
     */
    private static boolean reddish(int color) {
        return Color.red(color) > 128 && Color.blue(color) < 128;
    }

    /** The 31026 batches for a request of these indices, each as its list of indices. */
    private static List<List<Integer>> fetchThumbnails(int albumId, int expected, int... indices) {
        // Each index is sent with session id 1000 + index, so every response can be matched back
        // to its request.
        AlbumPhotoThumbnailRequest request = new AlbumPhotoThumbnailRequest(albumId);
        for (int index : indices) {
            request.addRequest(index, 1000 + index);
        }
        engineAsks(NativeAPI.OS_FETCH_PHOTO_THUMBNAILS, 0, request);
        // Waits until the counts across all messages add up to expected. The cast means any other
        // kind of message in the list fails the wait.
        AppRun.waitFor(() -> ShadowNativeAPI.messages.stream()
                .mapToInt(m -> ((AlbumPhotoThumbnailResponser) m.obj).getCount()).sum() == expected);
        List<List<Integer>> batches = new ArrayList<>();
        for (ShadowNativeAPI.Message m : ShadowNativeAPI.messages) {
            assertEquals(NativeAPI.OS_PHOTO_THUMBNAILS_FETCHED, m.code);
            AlbumPhotoThumbnailResponser batch = (AlbumPhotoThumbnailResponser) m.obj;
            assertEquals(albumId, batch.getAlbumId());
            List<Integer> entries = new ArrayList<>();
            for (int i = 0; i < batch.getCount(); i++) {
                PhotoThumbnailResponse r = (PhotoThumbnailResponse) batch.getResponseByIndex(i);
                assertEquals(1000 + r.m_photo_index_in_album, r.m_session_id);
                thumbnail(r.m_thumbnail_fileName);
                entries.add(r.m_photo_index_in_album);
            }
            batches.add(entries);
        }
        return batches;
    }

    @Test
    public void albumsAreListedThenTheirCovers() throws Exception {
        ActivityController<RinpocheActivity> main = startWithPhotos();
        AlbumInfo[] albums = albums();
        assertEquals(2, albums.length);
        assertEquals(100, albums[0].m_album_id);
        assertEquals(101, albums[1].m_album_id);
        // The order of the names is not fixed, so the Camera album is picked out by name.
        AlbumInfo camera = albums[0].m_album_name.equals("Camera") ? albums[0] : albums[1];
        AlbumInfo trips = albums[0] == camera ? albums[1] : albums[0];
        assertEquals("Trips", trips.m_album_name);
        assertEquals(3, camera.m_photos_in_album);
        assertEquals(1, trips.m_photos_in_album);

        // The covers were already received by albums(), so lastMessage finds them without waiting.
        AlbumThumbnailResponser covers = (AlbumThumbnailResponser) AppRun.lastMessage(NativeAPI.OS_ALBUM_THUMBNAIL_UPDATED).obj;
        assertEquals(2, covers.getCount());
        for (int i = 0; i < 2; i++) {
            AlbumThumbnail cover = (AlbumThumbnail) covers.getAlbumThumbnailInfoByIndex(i);
            Bitmap bmp = thumbnail(cover.m_thumbnail_fileName);
            if (cover.m_album_id == camera.m_album_id) {
                // The newest photo, wide.jpg, turned a quarter clockwise: red on the right.
                assertTrue(reddish(bmp.getPixel(240, 128)));
            }
        }

        engineAsks(NativeAPI.OS_FETCH_ALBUM_THUMBNAIL, trips.m_album_id, null);
        covers = (AlbumThumbnailResponser) AppRun.lastMessage(NativeAPI.OS_ALBUM_THUMBNAIL_UPDATED).obj;
        assertEquals(1, covers.getCount());
        assertEquals(trips.m_album_id, ((AlbumThumbnail) covers.getAlbumThumbnailInfoByIndex(0)).m_album_id);

        // No reply is expected for the unknown album 99, so there is nothing to wait for; the
        // sleep gives a late reply time to show up.
        engineAsks(NativeAPI.OS_FETCH_ALBUM_THUMBNAIL, 99, null);
        Thread.sleep(200);
        assertTrue(ShadowNativeAPI.messages.isEmpty());
        main.pause().stop().destroy();
    }

    @Test
    public void thumbnailsComeInBatchesOfEightAndNewOnesAreSentAtOnce() throws Exception {
        // Ten small photos in Trips, dated 0 to 9, so index 0 is 9.jpg.
        for (int i = 0; i < 10; i++) {
            AppRun.addToMedia(AppRun.image(new File(TRIPS, i + ".jpg"), 64, 64, 0), i);
        }
        ActivityController<RinpocheActivity> main = AppRun.start();
        int trips = album("Trips").m_album_id;
        // Photo 0, the album's cover, was made with the album list and is reused; made anew, a
        // thumbnail is sent at once with its batch; out-of-range indices are skipped.
        assertEquals("[[0, 1], [2]]", fetchThumbnails(trips, 3, 0, -1, 1, 10, 2).toString());
        assertEquals("[[0, 1, 2, 3], [4], [5], [6], [7], [8], [9]]",
                fetchThumbnails(trips, 10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9).toString());
        // Made before, they are reused and sent eight at a time.
        assertEquals("[[0, 1, 2, 3, 4, 5, 6, 7], [8, 9]]",
                fetchThumbnails(trips, 10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9).toString());
        main.pause().stop().destroy();
    }

    @Test
    public void thumbnailsAreCentreCropsTurnedUpright() throws Exception {
        ActivityController<RinpocheActivity> main = startWithPhotos();
        // Newest first: wide.jpg (turned a quarter clockwise), tall.png, small.jpg.
        fetchThumbnails(album("Camera").m_album_id, 3, 0, 1, 2);
        // Indices 0, 1 and 2 are wide.jpg, tall.png and small.jpg.
        String[] expected = { "right", "top", "top" };
        for (ShadowNativeAPI.Message m : ShadowNativeAPI.messages) {
            AlbumPhotoThumbnailResponser batch = (AlbumPhotoThumbnailResponser) m.obj;
            for (int i = 0; i < batch.getCount(); i++) {
                PhotoThumbnailResponse r = (PhotoThumbnailResponse) batch.getResponseByIndex(i);
                Bitmap bmp = thumbnail(r.m_thumbnail_fileName);
                // "top" means red at the top centre but not at row 150, below the middle. "right"
                // means red at the right edge but not at the left edge.
                String red = reddish(bmp.getPixel(128, 5)) && !reddish(bmp.getPixel(128, 150)) ? "top"
                        : reddish(bmp.getPixel(250, 128)) && !reddish(bmp.getPixel(5, 128)) ? "right" : "other";
                assertEquals("photo " + r.m_photo_index_in_album, expected[r.m_photo_index_in_album], red);
            }
        }
        main.pause().stop().destroy();
    }

    @Test
    public void openedPhotoIsUprightAndAtMost2048() throws Exception {
        ActivityController<RinpocheActivity> main = startWithPhotos();
        int camera = album("Camera").m_album_id;
        // Index 0 is wide.jpg, 3000 x 1000, turned to 1000 x 3000 by its EXIF orientation. Scaled
        // to a height of 2048, its width is 1000 * 2048 / 3000 = 682.67, which becomes 682.
        engineAsks(NativeAPI.OS_FETCH_PHOTO, 0, new PhotoFetchingRequest(camera, 0));
        PhotoFetchingResponse response = (PhotoFetchingResponse) AppRun.lastMessage(NativeAPI.MSG_TAKING_PHOTO_DONE).obj;
        assertEquals(0, response.getPhotoIndexInAlbum());
        ImageDataRgba photo = response.getPhoto();
        assertEquals(682, photo.getWidth());
        assertEquals(2048, photo.getHeight());
        assertEquals(682 * 2048, photo.getData().length);
        // Row 1024 is the middle. Column 670 near the right edge is red and column 10 near the
        // left edge is not, so red, once on top, is now on the right.
        assertTrue(reddish(photo.getData()[1024 * 682 + 670]));
        assertTrue(!reddish(photo.getData()[1024 * 682 + 10]));

        engineAsks(NativeAPI.OS_FETCH_PHOTO, 0, new PhotoFetchingRequest(camera, 2));
        // small.jpg is 600 wide, under the limit, so it keeps its width.
        assertEquals(600, ((PhotoFetchingResponse) AppRun.lastMessage(NativeAPI.MSG_TAKING_PHOTO_DONE).obj).getPhoto().getWidth());

        // Index 3 is past the three Camera photos, album 99 does not exist, and the last request
        // is null. Each engineAsks clears messages, so the check that follows sees only what the
        // null request left behind.
        engineAsks(NativeAPI.OS_FETCH_PHOTO, 0, new PhotoFetchingRequest(camera, 3));
        engineAsks(NativeAPI.OS_FETCH_PHOTO, 0, new PhotoFetchingRequest(99, 0));
        engineAsks(NativeAPI.OS_FETCH_PHOTO, 0, null);
        assertTrue(ShadowNativeAPI.messages.isEmpty());
        main.pause().stop().destroy();
    }

    @Test
    public void saveSyncsRemovedMovedAndNewPhotosOfItsAlbum() throws Exception {
        File album = new File(Environment.getExternalStorageDirectory(), "Pictures/Rinpoche");
        Uri kept = AppRun.addToMedia(AppRun.image(new File(album, "kept.jpg"), 120, 80, 0), 1);
        // Both photos are in Pictures/Rinpoche, which becomes the Rinpoche album.
        Uri removed = AppRun.addToMedia(AppRun.image(new File(album, "removed.jpg"), 90, 90, 0), 2);
        ActivityController<RinpocheActivity> main = AppRun.start();
        assertEquals(2, album("Rinpoche").m_photos_in_album);

        // Deleting the row takes removed.jpg out of the media provider.
        AppRun.media().delete(removed, MediaStore.Images.Media._ID + "=?",
                new String[] { removed.getLastPathSegment() });
        File moved = new File(album, "moved.jpg");
        // The file is renamed on disk, and its DATA path is then updated in the provider to the
        // new name.
        assertTrue(new File(album, "kept.jpg").renameTo(moved));
        ContentValues path = new ContentValues();
        path.put(MediaStore.Images.Media.DATA, moved.getAbsolutePath());
        AppRun.media().update(kept, path, MediaStore.Images.Media._ID + "=?", new String[] { kept.getLastPathSegment() });

        // Saving a 30 x 20 bitmap updates the Rinpoche album. Its reply carries only that album,
        // at index 0, with id 100.
        engineAsks(NativeAPI.OS_SAVE_TO_LOCAL, 0, Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888));
        AlbumInfo synced = (AlbumInfo) ((AlbumInfoResponser) AppRun.lastMessage(NativeAPI.OS_ALBUM_UPDATED).obj)
                .getAlbumInfoByIndex(0);
        assertEquals(100, synced.m_album_id);
        // 2 photos: the saved one and the moved one; removed.jpg is gone.
        assertEquals(2, synced.m_photos_in_album);
        // The saved photo comes first, then the moved one, read from its new path.
        engineAsks(NativeAPI.OS_FETCH_PHOTO, 0, new PhotoFetchingRequest(100, 0));
        // Width 30 is the saved bitmap, and width 120 on the next fetch is kept.jpg read from its
        // new path.
        assertEquals(30, ((PhotoFetchingResponse) AppRun.lastMessage(NativeAPI.MSG_TAKING_PHOTO_DONE).obj).getPhoto().getWidth());
        engineAsks(NativeAPI.OS_FETCH_PHOTO, 0, new PhotoFetchingRequest(100, 1));
        assertEquals(120, ((PhotoFetchingResponse) AppRun.lastMessage(NativeAPI.MSG_TAKING_PHOTO_DONE).obj).getPhoto().getWidth());
        main.pause().stop().destroy();
    }
}
