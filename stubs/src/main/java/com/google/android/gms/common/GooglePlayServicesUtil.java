// Stand-in for Google Play services: com.google.android.gms.common.GooglePlayServicesUtil (older static form).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {}

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode, DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, requestCode);
        if (dialog != null) dialog.setOnCancelListener(cancelListener);
        return dialog;
    }
}
