/*
 * Plain data record for one album: its id, name, photo count and two refresh flags. Loading the
 * class calls the native nativeInit once.
 */
package com.talverix.rinpoche;

public class AlbumInfo {

	public int m_album_id;
	public String m_album_name;
	public int m_photos_in_album;
	public boolean m_reset_thumbnail;
	public boolean m_refetch_data;
	
	public AlbumInfo(int album_id, String album_name, int photos_in_album, boolean reset_thumbnail, boolean refetch_data) {
		m_album_id = album_id;
		m_album_name = album_name;
		m_photos_in_album = photos_in_album;
		m_reset_thumbnail = reset_thumbnail;
		m_refetch_data = refetch_data;
	}
	
	private static native void nativeInit();
	
	static { nativeInit(); }
}
