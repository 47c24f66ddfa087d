/*
 * Pairs a photo index with a session id, in package-private fields that PhotoThumbnailResponse
 * copies.
 */
package com.talverix.rinpoche;

public class PhotoThumbnailRequest {
    PhotoThumbnailRequest(int photo_index, int session_id)
    {
        m_photo_index_in_album = photo_index;
        m_session_id = session_id;
    }

    int m_photo_index_in_album;
    int m_session_id;
}
