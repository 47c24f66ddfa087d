package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK (its AARs on the registry do not resolve): the photos of a post.
 */
public class SharePhotoContent {

    private final List<SharePhoto> m_photos;

    private SharePhotoContent(List<SharePhoto> photos) {
        m_photos = photos;
    }

    public List<SharePhoto> getPhotos() {
        return m_photos;
    }

    public static class Builder {
        private final List<SharePhoto> m_photos = new ArrayList<>();

        public Builder addPhoto(SharePhoto photo) {
            m_photos.add(photo);
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(m_photos);
        }
    }
}
