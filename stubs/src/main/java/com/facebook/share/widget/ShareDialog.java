// Stand-in for the Facebook SDK's com.facebook.share.widget.ShareDialog.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public final class ShareDialog extends FacebookDialogBase<ShareContent, Sharer.Result> {
    public ShareDialog(Activity activity) {
        super(activity, CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode());
    }

    /**
     * Always true, unlike the SDK, where unsupported content gives false.
     */
    public static boolean canShow(Class<? extends ShareContent> contentType) { return true; }

    /** The post is made as the signed-in user; its id is "userId_serial". */
    @Override
    protected Sharer.Result resultFor(ShareContent content, int serial) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return new Sharer.Result(token == null ? null : token.getUserId() + "_" + serial);
    }
}
