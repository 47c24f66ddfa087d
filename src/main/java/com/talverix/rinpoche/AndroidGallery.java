/*
 * Keeps the device's JPEG and PNG MediaStore buckets as albums keyed by album id, and answers
 * requests about them by posting payloads through NativeAPI. reload rebuilds the whole set and
 * starts each album's asynchronous photo query. syncByBucketId refreshes or adds a single bucket.
 * The enumeration and thumbnail methods work on new threads, while fetchPhoto runs on the caller's
 * thread. Albums report finished syncs through onSyncDone, and getGallery hands out the one shared
 * instance.
 */
package com.talverix.rinpoche;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;

public class AndroidGallery implements ISyncResult {

	/**
	 * The largest number of already-valid thumbnails sent in one OS_PHOTO_THUMBNAILS_FETCHED
	 * message.
	 */
	private static final int PACKAGE_CAPACITY = 8;
	private static AndroidGallery s_gallery = null;

	private SparseArray<AndroidGalleryAlbum> m_albums;

	private AndroidGallery() {
		m_albums = new SparseArray<AndroidGalleryAlbum>();
	}

	/**
	 * Called by an album when its sync query has finished. An unchanged album, or an id no longer
	 * in the map, posts nothing. A change is posted as a one-album AlbumInfoResponser with both
	 * refresh flags set.
	 */
	@Override
	public void onSyncDone(int album_id, boolean modified) {
		if (modified) {
			AndroidGalleryAlbum _album = m_albums.get(album_id);
			if (_album != null) {
				AlbumInfoResponser _responser = new AlbumInfoResponser();
				_responser.addAlbumInfo(_album.getAlbumId(), _album.getName(),
						_album.getCount(), true, true); //always refreshed.
				NativeAPI.getNativeAPI().postMessage(
						NativeAPI.OS_ALBUM_UPDATED, 0,
						_responser);
			}
		}
	}

	public void reload(ContentResolver cr) {
		Log.d("Rinpoche", "*** AndroidGallery reload begin");

		m_albums.clear();

		final String[] _projection = { MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.BUCKET_ID, };

		// The text after the second placeholder closes the selection's enclosing parenthesis and
		// adds a GROUP BY on bucket id, so each bucket comes back as one row of name and id.
		final String _selection = MediaStore.Images.Media.MIME_TYPE + "=?"
				+ " or " + MediaStore.Images.Media.MIME_TYPE + "=?"
				+ ")GROUP BY(" + MediaStore.Images.ImageColumns.BUCKET_ID;

		final String _selectionArgs[] = { "image/jpeg", "image/png", };

		Uri _uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Cursor _cursor = cr.query(_uri, _projection, _selection,
				_selectionArgs, "");
		// A null or empty cursor leaves the gallery with no albums.
		if (_cursor != null && _cursor.getCount() > 0) {
			_cursor.moveToFirst();
			do {
				String _bucket_name = _cursor.getString(0);
				String _bucket_id = _cursor.getString(1);
				AndroidGalleryAlbum _album = AndroidGalleryAlbum.MakeAlbum(
						_bucket_name, _bucket_id, cr, this);
				m_albums.append(_album.getAlbumId(), _album);
			} while (_cursor.moveToNext());
		}
		if (_cursor != null) {
			_cursor.close();
		}
		
		// Each album reload only starts an asynchronous query, so albums are not yet ready when
		// this method returns. enumAlbums waits for them.
		for (int i = 0; i < m_albums.size(); i++) {
			AndroidGalleryAlbum _album = m_albums.get(m_albums.keyAt(i));
			if (_album != null) {
				_album.reload();
			}
		}

		Log.d("Rinpoche", "*** AndroidGallery reload end");
	}

	/**
	 * Used for a bucket id with no album yet. The query only confirms that the bucket holds a JPEG
	 * or PNG and reads its display name. With no matching rows, nothing is added.
	 */
	private void addAlbumByBucketId(ContentResolver cr, String bucket_id) {
		final String[] _projection = { MediaStore.Images.Media.BUCKET_DISPLAY_NAME };

		final String _selection = "(" + MediaStore.Images.Media.MIME_TYPE + "=?" + " or "
				+ MediaStore.Images.Media.MIME_TYPE + "=?" + " ) and "
				+ MediaStore.Images.ImageColumns.BUCKET_ID + "=?";

		final String _selectionArgs[] = { "image/jpeg", "image/png", bucket_id, };

		Uri _uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Cursor _cursor = cr.query(_uri, _projection, _selection,
				_selectionArgs, "");
		if (_cursor != null && _cursor.getCount() > 0) {
			_cursor.moveToFirst();
			String _bucket_name = _cursor.getString(0);
			_cursor.close();
			AndroidGalleryAlbum _album = AndroidGalleryAlbum.MakeAlbum(
					_bucket_name, bucket_id, cr, this);
			m_albums.append(_album.getAlbumId(), _album);
			_album.reload();
			// Re-announces the full album list. The enumeration thread waits until the new album's
			// reload has completed.
			enumAlbums(NativeAPI.getNativeAPI());
		} else if (_cursor != null) {
			_cursor.close();
		}
	}

	/**
	 * A known album is re-queried through sync, which does nothing while another of its queries is
	 * pending. An unknown, non-empty bucket id is added as a new album.
	 */
	public void syncByBucketId(ContentResolver cr, String bucket_id) {
		int _album_id = AndroidGalleryAlbum.BucketID2AlbumID(bucket_id);
		AndroidGalleryAlbum _album = m_albums.get(_album_id);
		if (_album != null) {
			_album.sync();
		} else if (bucket_id != null && !bucket_id.isEmpty()) {
			addAlbumByBucketId(cr, bucket_id);
		}
	}

	/**
	 * Posts two messages from a new thread. The first carries every album's info once all albums
	 * are ready. The second carries each album's first photo as its thumbnail.
	 */
	public void enumAlbums(final NativeAPI nativeApi) {
		Thread _thread = new Thread(new Runnable() {
			@Override
			public void run() {
				AlbumInfoResponser _responser = new AlbumInfoResponser();
				for (int i = 0; i < m_albums.size(); i++) {
					AndroidGalleryAlbum _album = m_albums.get(m_albums.keyAt(i));
					if (_album != null) {
						if (_album.isAlbumReady()) {
						_responser.addAlbumInfo(_album.getAlbumId(),
								_album.getName(), _album.getCount(), false, true);
						}
						else {
							// retry the same album until its query has finished
							--i;
						}
					}
				}
				nativeApi.postMessage(
						NativeAPI.OS_ALBUM_UPDATED, 0,
						_responser);

				AlbumThumbnailResponser _albumThumbnails = new AlbumThumbnailResponser();
				// Albums with no photos get no entry, since getThumbnail returns null for an empty
				// list.
				for (int i = 0; i < m_albums.size(); i++) {
					AndroidGalleryAlbum _album = m_albums.get(m_albums.keyAt(i));
					if (_album != null) {
						AndroidGalleryPhoto _thumbnail = _album.getThumbnail();
						if (_thumbnail != null) {
							_albumThumbnails.addAlbumThumbnail(
									_album.getAlbumId(),
									_thumbnail.getThumbnail(nativeApi));
						}
					}
				}
				nativeApi.postMessage(
						NativeAPI.OS_ALBUM_THUMBNAIL_UPDATED,
						0, _albumThumbnails);
			}
		});
		_thread.start();
	}

	/**
	 * An unknown id posts nothing. A known album with no photos still posts an empty
	 * AlbumThumbnailResponser.
	 */
	public void fetchAlbumThumbnail(int album_id, final NativeAPI nativeApi) {
		final AndroidGalleryAlbum _album = m_albums.get(album_id);
		if (_album != null) {
			Thread _thread = new Thread(new Runnable() {
				@Override
				public void run() {
					AlbumThumbnailResponser _albumThumbnails = new AlbumThumbnailResponser();
					AndroidGalleryPhoto _thumbnail = _album.getThumbnail();

					if (_thumbnail != null) {
						_albumThumbnails.addAlbumThumbnail(_album.getAlbumId(),
								_thumbnail.getThumbnail(nativeApi));
					}

					nativeApi.postMessage(
							NativeAPI.OS_ALBUM_THUMBNAIL_UPDATED,
							0, _albumThumbnails);
				}
			});
			_thread.start();
		}
	}

	/**
	 * Requests are worked in order on a new thread. Photos whose thumbnail was already valid are
	 * batched, while a recreated one flushes the current batch at once. Example: ten valid
	 * thumbnails post batches of 8 and 2. If the third of them is invalid, the first three go out
	 * together and counting restarts.
	 */
	public void fetchPhotoThumbnails(final AlbumPhotoThumbnailRequest request,
			final NativeAPI nativeApi) {
		final AndroidGalleryAlbum _album = m_albums.get(request
				.getAlbumId());
		if (_album != null) {
			Thread _thread = new Thread(new Runnable() {
				@Override
				public void run() {
					int _count = 0;
					AlbumPhotoThumbnailResponser _responser = null;
					int _countOfPhotos = request.getCount();
					for (int i = 0; i < _countOfPhotos; ++i) {
						if (_responser == null) {
							_responser = new AlbumPhotoThumbnailResponser(
									request.getAlbumId());
						}

						PhotoThumbnailRequest _photoRequest = request.getRequestByIndex(i);
						// Null for an out-of-range index, checked under the album's lock.
						AndroidGalleryPhoto _photo = _album
								.getPhotoByIndex(_photoRequest.m_photo_index_in_album);
						if (_photo != null) {
							PhotoThumbnailResponse _photoResponse = new PhotoThumbnailResponse(
									_photoRequest);
							// Validity is read before getThumbnail is called, so it reflects the
							// state from before that call.
							boolean _recreateThumbnail = !_photo
									.isThumbnailValid();
							_photoResponse.m_thumbnail_fileName = _photo
									.getThumbnail(nativeApi);
							_responser.addResponse(_photoResponse);
							if (_recreateThumbnail) {
								nativeApi.postMessage(
										NativeAPI.OS_PHOTO_THUMBNAILS_FETCHED,
										0, _responser);
								_count = 0;
								_responser = null;
							} else {
								_count++;
							}
						}

						if (_count >= PACKAGE_CAPACITY) {
							nativeApi.postMessage(
									NativeAPI.OS_PHOTO_THUMBNAILS_FETCHED,
									0, _responser);
							_count = 0;
							_responser = null;
						}
					}
					// Posts the final partial batch. This batch is empty if every request after
					// the last post named a missing photo. A request with no entries posts
					// nothing.
					if (_responser != null) {
						nativeApi
								.postMessage(
										NativeAPI.OS_PHOTO_THUMBNAILS_FETCHED,
										0, _responser);
					}
				}
			});
			_thread.start();
		}
	}

	/**
	 * Runs on the caller's thread. A null request, an unknown album or an out-of-range index posts
	 * nothing.
	 */
	public void fetchPhoto(final PhotoFetchingRequest request,
			final NativeAPI nativeAPI) {
		if (request != null) {
			AndroidGalleryAlbum _album = m_albums.get(request.getAlbumId());
			if (_album != null) {
				AndroidGalleryPhoto _photo = _album.getPhotoByIndex(request
						.getPhotoIndexInAlbum());
				if (_photo != null) {
					PhotoFetchingResponse _response = new PhotoFetchingResponse(
							request);
					_response.setPhoto(_photo.getPhoto());
					nativeAPI.postMessage(NativeAPI.MSG_TAKING_PHOTO_DONE, 0,
							_response);
				}
			}
		}
	}

	/**
	 * Creates the shared instance on first use. After destroyGallery, the next call makes a new,
	 * empty gallery that needs a reload.
	 */
	public static AndroidGallery getGallery() {
		if (s_gallery == null) {
			s_gallery = new AndroidGallery();
		}
		return s_gallery;
	}

	public static void destroyGallery() {
		s_gallery = null;
	}
}
