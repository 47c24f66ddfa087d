/*
 * Holds an album id and a photo index, both fixed in the constructor. For an OS_FETCH_PHOTO event,
 * NativeAPI hands one to AndroidGallery.fetchPhoto.
 */
package com.talverix.rinpoche;

public class PhotoFetchingRequest {

    public PhotoFetchingRequest(int album_id, int photo_index)
    {
        m_album_id = album_id;
        m_photo_index_in_album = photo_index;
    }

    public int getAlbumId()
    {
        return m_album_id;
    }

    public int getPhotoIndexInAlbum()
    {
        return m_photo_index_in_album;
    }

    private int m_album_id;
    private int m_photo_index_in_album;
}
