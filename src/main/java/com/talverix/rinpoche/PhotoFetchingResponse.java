/*
 * Carries the album id and photo index copied from a request, together with the fetched image
 * converted from a Bitmap to ImageDataRgba.
 */
package com.talverix.rinpoche;

import android.graphics.Bitmap;

public class PhotoFetchingResponse extends PhotoFetchingRequest {

    public PhotoFetchingResponse(PhotoFetchingRequest request)
    {
        super(request.getAlbumId(), request.getPhotoIndexInAlbum());
    }

    /**
     * A null bitmap clears any earlier photo, so getPhoto then returns null.
     */
    public void setPhoto(Bitmap bmp)
    {
        if (bmp != null)
        {
            m_photo = new ImageDataRgba(bmp);
        }
        else
        {
            m_photo = null;
        }
    }

    public ImageDataRgba getPhoto()
    {
        return m_photo;
    }

    private ImageDataRgba m_photo;
}
