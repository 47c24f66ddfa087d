/*
 * Copies the index and session id from a request and adds a public thumbnail file name; class
 * initialization calls nativeInit once.
 */
package com.talverix.rinpoche;

public class PhotoThumbnailResponse extends PhotoThumbnailRequest {
    public PhotoThumbnailResponse(PhotoThumbnailRequest _request)
    {
        super(_request.m_photo_index_in_album, _request.m_session_id);
    }

    private static native void nativeInit();

    public String m_thumbnail_fileName;

    static {
        nativeInit();
    }
}
