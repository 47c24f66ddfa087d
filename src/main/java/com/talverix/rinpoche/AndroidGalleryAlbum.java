/*
 * Holds one bucket's JPEG and PNG photos, newest added first, and keeps them current through
 * AsyncQueryHandler queries whose results arrive in onQueryComplete. reload fills the list from
 * query rows, while sync re-queries, merges the rows into the existing list and reports through
 * the ISyncResult callback whether anything changed. A ready flag, guarded by the instance lock
 * like the photo list, marks that no query is pending and gates sync. Album ids come from a
 * BucketIdMap shared by every instance.
 */
package com.talverix.rinpoche;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class AndroidGalleryAlbum extends AsyncQueryHandler {

	private final String _TAG = "AndroidGalleryAlbum";

	private int m_album_id;
	private String m_album_name;
	private String m_bucket_id;
	private ArrayList<AndroidGalleryPhoto> m_photos;
	/**
	 * Supplies query tokens, seeded with 100. Each query's token is stored below so
	 * onQueryComplete can tell which query a result belongs to.
	 */
	private AtomInteger m_query_token_counter = null;

	/**
	 * Token of the pending reload or sync, reset to 0 once its result has been handled.
	 */
	private int m_reload_query_token = 0;
	private int m_sync_query_token = 0;

	private int m_sensitive_start;
	private int m_sensitive_end;

	/**
	 * Set when a reload or sync query has completed; cleared while one is pending.
	 * A sync is only started when the album is ready.
	 */
	private boolean m_is_album_ready = false;
	private ISyncResult m_sync_result_call_back = null;

	/**
	 * Shared by every album and by the two static converters, so the id AndroidGallery computes
	 * from a bucket id comes from the same map the constructor uses.
	 */
	private static BucketIdMap m_bucket_id_map = new BucketIdMap();

	public static int BucketID2AlbumID(String bucket_id) {
		return m_bucket_id_map.getAlbumId(bucket_id);
	}

	public static String AlbumID2BucketID(int album_id) {
		return m_bucket_id_map.getBucketId(album_id);
	}

	/**
	 * AsyncQueryHandler is a Handler, so this must be built on a thread with a Looper. Query
	 * results are delivered on that thread.
	 */
	private AndroidGalleryAlbum(String album_name, String bucket_id,
			ContentResolver cr, ISyncResult sync_callback) {
		super(cr);

		m_bucket_id = bucket_id;
		m_album_id = m_bucket_id_map.getAlbumId(m_bucket_id);
		m_album_name = album_name;
		setSensitiveRange(0, 0);
		m_photos = new ArrayList<AndroidGalleryPhoto>();

		m_query_token_counter = new AtomInteger(100);

		m_sync_result_call_back = sync_callback;
	}

	/**
	 * Creates a new AndroidGalleryAlbum instance.
	 */
	static public AndroidGalleryAlbum MakeAlbum(String album_name, String bucket_id,
			ContentResolver cr, ISyncResult sync_callback) {
		return new AndroidGalleryAlbum(album_name, bucket_id,
				cr, sync_callback);
	}

	public String getName() {
		return m_album_name;
	}

	public int getAlbumId() {
		return m_album_id;
	}

	public synchronized int getCount() {
		return m_photos.size();
	}

	public AndroidGalleryPhoto getThumbnail() {
		return getPhotoByIndex(0);
	}

	/**
	 * Synchronized like onQueryComplete, so a caller on another thread does not see the list
	 * mid-update. An out-of-range index gives null.
	 */
	public synchronized AndroidGalleryPhoto getPhotoByIndex(int index) {
		AndroidGalleryPhoto _photo = null;
		if (index >= 0 && index < m_photos.size()) {
			_photo = m_photos.get(index);
		}
		return _photo;
	}

	public void setSensitiveRange(int start, int end) {
		m_sensitive_start = start;
		m_sensitive_end = end;
	}

	private synchronized void _clearReadyFlag() {
		m_is_album_ready = false;
	}

	private synchronized void _setReadyFlag() {
		m_is_album_ready = true;
	}

	public synchronized boolean isAlbumReady() {
		return m_is_album_ready;
	}

	/**
	 * Tests and clears in one locked step, so of two racing sync calls only one starts a query.
	 */
	private synchronized boolean checkAndClearReadyFlag() {
		boolean _rtn = m_is_album_ready;
		m_is_album_ready = false;
		return _rtn;
	}

	/**
	 * Does nothing unless the album is ready. A sync asked for while a reload or sync is pending
	 * is dropped, not queued.
	 */
	public void sync() {
		if (checkAndClearReadyFlag()) {
			// use light weight projection, do not request too much data
			final String[] _projection = { MediaStore.Images.ImageColumns._ID,
					MediaStore.Images.ImageColumns.DATA };

			final String _selection = "(" + MediaStore.Images.Media.MIME_TYPE + "=?" + " or "
					+ MediaStore.Images.Media.MIME_TYPE + "=?" + " ) and "
					+ MediaStore.Images.ImageColumns.BUCKET_ID + "=?";

			final String _selectionArgs[] = { "image/jpeg", "image/png",
					m_bucket_id };

			final String _order = MediaStore.Images.Media.DATE_ADDED + " DESC";

			Uri _uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

			m_sync_query_token = m_query_token_counter.getAndIncrease();
			startQuery(m_sync_query_token, null, _uri, _projection, _selection,
					_selectionArgs, _order);
		}
	}

	/**
	 * Clears the ready flag first, so any sync call made before this result arrives is skipped.
	 * The rows are appended to the current list.
	 */
	public void reload() {
		_clearReadyFlag();
		// use light weight projection, do not request too much data
		final String[] _projection = { MediaStore.Images.ImageColumns._ID,
				MediaStore.Images.ImageColumns.DATA };

		final String _selection = "(" + MediaStore.Images.Media.MIME_TYPE + "=?" + " or "
				+ MediaStore.Images.Media.MIME_TYPE + "=?" + " ) and "
				+ MediaStore.Images.ImageColumns.BUCKET_ID + "=?";

		final String _selectionArgs[] = { "image/jpeg", "image/png", m_bucket_id };

		final String _order = MediaStore.Images.Media.DATE_ADDED + " DESC";

		Uri _uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		m_reload_query_token = m_query_token_counter.getAndIncrease();
		startQuery(m_reload_query_token, null, _uri, _projection, _selection,
				_selectionArgs, _order);
	}

	@Override
	protected void onInsertComplete(int token, Object cookie, Uri uri) {
	}

	@Override
	protected void onUpdateComplete(int token, Object cookie, int result) {
	}

	@Override
	protected void onDeleteComplete(int token, Object cookie, int result) {
	}

	@Override
	protected synchronized void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// A token matching neither pending query, such as the result of an earlier, superseded
		// query, is only closed.
		if (m_reload_query_token == token) {
			// complete reload.
			m_reload_query_token = 0;
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					String _image_id = cursor.getString(0);
					String _image_path = cursor.getString(1);
					AndroidGalleryPhoto _photo = AndroidGalleryPhoto.MakePhoto(_image_path,
							_image_id);
					m_photos.add(_photo);
				} while (cursor.moveToNext());
			}
			// An empty bucket is ready too, with no photos.
			_setReadyFlag();
		}
		else if (m_sync_query_token == token) {
			// complete sync.

			m_sync_query_token = 0;
			if (cursor != null) {
				// Diffs the fresh rows against the current list. Ids that are gone are removed,
				// ids whose path changed get a new photo object, and ids not seen before are
				// added.
				boolean _modified = false;
				// Maps image id to path for every row currently in the bucket; an empty bucket
				// removes every photo.
				Map<String, String> _freshDataMap = new HashMap<String, String>();
				if (cursor.moveToFirst()) do {
					String _image_id = cursor.getString(0);
					String _image_path = cursor.getString(1);
					AndroidGalleryPhoto.MakePhoto(_image_path,
							_image_id);
					_freshDataMap.put(_image_id, _image_path);
				} while (cursor.moveToNext());

				ArrayList<Integer> _notExistingItems = new ArrayList<Integer>();
				HashSet<String> _foundItem = new HashSet<String>();
				// Walking from the end collects stale indexes in descending order, so removing
				// them in that order keeps the lower indexes valid. Example: with [A, B, C] and
				// fresh rows for A and C, index 1 is collected and removal leaves [A, C].
				for (int i = m_photos.size() - 1; i >= 0; --i) {
					AndroidGalleryPhoto _photo = m_photos.get(i);
					String _imagePath = _freshDataMap.get(_photo.getImageId());
					if (_imagePath == null) {
						_notExistingItems.add(i);
					} else {
						if (_imagePath.compareTo(_photo.getImagePath()) != 0) {
							AndroidGalleryPhoto _newPhoto = AndroidGalleryPhoto.MakePhoto(
									_imagePath, _photo.getImageId());
							m_photos.set(i, _newPhoto);
							_modified = true;
						}
						_foundItem.add(_photo.getImageId());
					}
				}
				if (!_notExistingItems.isEmpty()) {
					_modified = true;
				}
				for (int i = 0; i < _notExistingItems.size(); ++i) {
					m_photos.remove((int) _notExistingItems.get(i));
				}
				// Whatever remains in the map after the matched ids are removed are the new
				// images.
				for (String _foundImageId: _foundItem) {
					_freshDataMap.remove(_foundImageId);
				}
				if (!_freshDataMap.isEmpty()) {
					_modified = true;
				}
				for (String _newImageId: _freshDataMap.keySet()) {
					AndroidGalleryPhoto _newPhoto = AndroidGalleryPhoto.MakePhoto(_freshDataMap.get(_newImageId), _newImageId);
					// Each new photo goes in at index 0, ahead of the existing photos. Among
					// themselves, the new photos follow the HashMap's iteration order.
					m_photos.add(0, _newPhoto);
				}

				// Set before the callback, so the album reads as ready while the callback runs.
				_setReadyFlag();

				if (m_sync_result_call_back != null) {
					m_sync_result_call_back.onSyncDone(m_album_id, _modified);
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
	}
}
