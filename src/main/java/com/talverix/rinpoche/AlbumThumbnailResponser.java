/*
 * Collects AlbumThumbnail entries into one payload for an OS_ALBUM_THUMBNAIL_UPDATED message.
 */
package com.talverix.rinpoche;

import java.util.ArrayList;

public class AlbumThumbnailResponser {
	private ArrayList<AlbumThumbnail> m_thumbnails;

	public AlbumThumbnailResponser() {
		m_thumbnails = new ArrayList<AlbumThumbnail>();
	}

	/**
	 * Package-private, so only classes in this package, such as AndroidGallery, add entries.
	 */
	void addAlbumThumbnail(int album_id, String thumbnail_fileName) {
		m_thumbnails.add(new AlbumThumbnail(album_id, thumbnail_fileName));
	}

	public int getCount() {
		return m_thumbnails.size();
	}

	public Object getAlbumThumbnailInfoByIndex(int index) {
		return m_thumbnails.get(index);
	}

	private static native void nativeInit();

	static {
		nativeInit();
	}
}
