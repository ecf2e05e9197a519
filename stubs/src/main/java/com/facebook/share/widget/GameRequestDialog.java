// Stand-in for the Facebook SDK's com.facebook.share.widget.GameRequestDialog.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.model.GameRequestContent;

import java.util.List;

public final class GameRequestDialog extends FacebookDialogBase<GameRequestContent, GameRequestDialog.Result> {
    public static final class Result {
        private final String requestId;
        private final List<String> recipients;

        public Result(String requestId, List<String> recipients) {
            this.requestId = requestId;
            this.recipients = recipients;
        }

        public String getRequestId() { return requestId; }
        public List<String> getRequestRecipients() { return recipients; }
    }

    public GameRequestDialog(Activity activity) {
        super(activity, CallbackManagerImpl.RequestCodeOffset.GameRequest.toRequestCode());
    }

    /** The request goes to the content's recipients (none picked when the content names none). */
    @Override
    protected Result resultFor(GameRequestContent content, int serial) {
        return new Result(String.valueOf(serial), content.getRecipients());
    }
}
