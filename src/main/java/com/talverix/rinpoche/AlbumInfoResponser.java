/*
 * Collects AlbumInfo records into one list that is posted as a single message payload.
 * AndroidGallery fills it with addAlbumInfo, and the reader walks it with getCount and
 * getAlbumInfoByIndex.
 */
package com.talverix.rinpoche;

import java.util.ArrayList;

public class AlbumInfoResponser {
	private ArrayList<AlbumInfo> m_albums_info_array = null;

	AlbumInfoResponser() {
		m_albums_info_array = new ArrayList<AlbumInfo>();
	}
	
	public int getCount() {
		return m_albums_info_array.size();
	}
	
	/**
	 * Returns the record typed as Object. An index outside 0 to getCount()-1 makes ArrayList
	 * throw.
	 */
	public Object getAlbumInfoByIndex(int index) {
		return m_albums_info_array.get(index);
	}
	
	public void addAlbumInfo(int album_id, String album_name, int photos_in_album, boolean reset_thumbnail, boolean refetch_data) {
		m_albums_info_array.add(new AlbumInfo(album_id, album_name, photos_in_album, reset_thumbnail, refetch_data));
	}
	
	private static native void nativeInit();

	static {
		nativeInit();
	}
}
