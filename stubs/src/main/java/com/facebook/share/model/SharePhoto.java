// Stand-in for the Facebook SDK's com.facebook.share.model.SharePhoto.
package com.facebook.share.model;

import android.graphics.Bitmap;

public final class SharePhoto {
    private final Bitmap bitmap;

    private SharePhoto(Bitmap bitmap) { this.bitmap = bitmap; }

    public static final class Builder {
        private Bitmap bitmap;

        public Builder setBitmap(Bitmap b) { bitmap = b; return this; }
        public SharePhoto build() { return new SharePhoto(bitmap); }
    }
}
