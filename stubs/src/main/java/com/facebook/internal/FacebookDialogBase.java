// Stand-in for the Facebook SDK's com.facebook.internal.FacebookDialogBase: a dialog that opens the SDK's screen
// and hands its result back through the app's CallbackManager. The user closes it (cancel) unless a test's own
// call to setTestCompletes(true) has the user complete it.
package com.facebook.internal;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

public abstract class FacebookDialogBase<CONTENT, RESULT> {
    private static boolean testCompletes;
    private static int completed;

    private final Activity activity;
    private final int requestCode;
    private RESULT pending;

    protected FacebookDialogBase(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    /** Test hook: whether the user completes the dialogs shown from now on (default: cancels them). */
    public static void setTestCompletes(boolean completes) { testCompletes = completes; }

    public int getRequestCode() { return requestCode; }

    /**
     * A CallbackManager of another class fails with ClassCastException here; the SDK throws
     * FacebookException instead.
     */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<RESULT> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(requestCode, (resultCode, data) -> {
            RESULT result = pending;
            pending = null;
            if (resultCode == Activity.RESULT_OK && result != null) callback.onSuccess(result);
            else callback.onCancel();
            return true;
        });
    }

    public void show(CONTENT content) {
        pending = testCompletes ? resultFor(content, ++completed) : null;
        CallbackManagerImpl.returnResult(activity, requestCode, pending != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    /** The result of the user completing the dialog with this content; serial numbers the completed dialogs. */
    protected abstract RESULT resultFor(CONTENT content, int serial);
}
