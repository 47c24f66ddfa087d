/*
 * Holds the thumbnail answers for one album. AndroidGallery fills it and posts it as the payload
 * of OS_PHOTO_THUMBNAILS_FETCHED, and the reader walks it with getCount and getResponseByIndex.
 */
package com.talverix.rinpoche;

import java.util.ArrayList;

public class AlbumPhotoThumbnailResponser {
	private int m_album_id;
	private ArrayList<PhotoThumbnailResponse> m_response;

	public AlbumPhotoThumbnailResponser(int album_id) {
		m_album_id = album_id;
		m_response = new ArrayList<PhotoThumbnailResponse>();
	}

	public int getAlbumId() {
		return m_album_id;
	}

	public int getCount() {
		return m_response.size();
	}

	public Object getResponseByIndex(int index) {
		return m_response.get(index);
	}

	public void addResponse(PhotoThumbnailResponse response) {
		// Null responses are dropped, so getCount counts only real entries.
		if (response != null) {
			m_response.add(response);
		}
	}
	
	private static native void nativeInit();

	static {
		nativeInit();
	}
}
