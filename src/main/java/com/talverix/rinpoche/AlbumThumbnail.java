/*
 * Pairs an album id with the file name of that album's thumbnail.
 */
package com.talverix.rinpoche;

public class AlbumThumbnail {

	public int m_album_id;
	public String m_thumbnail_fileName;

	AlbumThumbnail(int album_id, String thumbnail_fileName) {
		m_album_id = album_id;
		m_thumbnail_fileName = thumbnail_fileName;
	}
	
	private static native void nativeInit();

	static {
		nativeInit();
	}
}
