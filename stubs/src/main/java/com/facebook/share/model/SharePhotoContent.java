// Stand-in for the Facebook SDK's com.facebook.share.model.SharePhotoContent.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class SharePhotoContent extends ShareContent {
    private final List<SharePhoto> photos;

    private SharePhotoContent(List<SharePhoto> photos) { this.photos = photos; }

    public static final class Builder {
        private final List<SharePhoto> photos = new ArrayList<>();

        /**
         * A null photo is added here; the SDK's addPhoto skips it.
         */
        public Builder addPhoto(SharePhoto photo) { photos.add(photo); return this; }
        public SharePhotoContent build() { return new SharePhotoContent(new ArrayList<>(photos)); }
    }
}
