/*
 * Keeps every row in one in-memory SQLite table, whatever media URI a call names.
 */
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Stand-in for the device's media provider (MediaStore's authority), which Robolectric lacks: one
 * SQLite table of images. An insert fills the bucket from the folder of _data, and date_added;
 * queries go through SQLiteQueryBuilder, which wraps the selection in parentheses as the device's
 * provider does. Runs and tests register it with Robolectric.setupContentProvider.
 */
public class MediaProvider extends ContentProvider {

    private static final String TABLE = "images";

    private SQLiteDatabase m_db;

    @Override
    public boolean onCreate() {
        m_db = SQLiteDatabase.create(null);
        m_db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " mime_type TEXT, bucket_id TEXT, bucket_display_name TEXT, date_added INTEGER,"
                + " datetaken INTEGER)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        File folder = new File(values.getAsString(MediaStore.Images.Media.DATA)).getParentFile();
        row.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(folder.getAbsolutePath().toLowerCase().hashCode()));
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder.getName());
        if (!row.containsKey(MediaStore.Images.Media.DATE_ADDED)) {
            row.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        }
        return ContentUris.withAppendedId(uri, m_db.insert(TABLE, null, row));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLE);
        String id = uri.getLastPathSegment();
        if (id != null && id.matches("\\d+")) {
            builder.appendWhere("_id=?");
            String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
            args[0] = id;
            if (selectionArgs != null) {
                System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
            }
            selectionArgs = args;
        }
        return builder.query(m_db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // An id ending the URI is ignored here and in delete; the platform provider limits both to
        // that row.
        return m_db.update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return m_db.delete(TABLE, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // The platform provider returns MIME types for its media URIs; this gives null.
        return null;
    }
}
