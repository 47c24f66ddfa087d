/*
 * Lists the photo thumbnails wanted from one album, each entry being a photo index plus a session
 * id. AndroidGallery.fetchPhotoThumbnails reads the entries in index order and answers them in
 * batches.
 */
package com.talverix.rinpoche;

import java.util.ArrayList;

public class AlbumPhotoThumbnailRequest {

	private int m_album_id;
	private ArrayList<PhotoThumbnailRequest> m_requests;

	public AlbumPhotoThumbnailRequest(int album_id) {
		m_album_id = album_id;
		m_requests = new ArrayList<PhotoThumbnailRequest>();
	}

	public int getCount() {
		return m_requests.size();
	}

	/**
	 * The index must be in 0 to getCount()-1, or ArrayList throws.
	 */
	public PhotoThumbnailRequest getRequestByIndex(int index) {
		return m_requests.get(index);
	}

	public int getAlbumId() {
		return m_album_id;
	}

	public void addRequest(int photo_index, int session_id) {
		m_requests.add(new PhotoThumbnailRequest(photo_index, session_id));
	}
	
	private static native void nativeInit();

	static {
		nativeInit();
	}
}
