// Stand-in for the Facebook SDK's com.facebook.share.model.ShareLinkContent.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareContent {
    private final Uri contentUrl;

    private ShareLinkContent(Uri contentUrl) { this.contentUrl = contentUrl; }

    public static final class Builder {
        private Uri contentUrl;

        public Builder setContentUrl(Uri uri) { contentUrl = uri; return this; }
        public ShareLinkContent build() { return new ShareLinkContent(contentUrl); }
    }
}
