// Stand-in for Google Play services: com.google.android.gms.common.GoogleApiAvailability (services present and current).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() { return INSTANCE; }

    /**
     * Always SUCCESS; the real call checks the device's Play services.
     */
    public int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }

    public String getErrorString(int errorCode) { return ConnectionResult.name(errorCode); }

    /** A plain dialog naming the error; null for SUCCESS, which needs no dialog. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) return null;
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services: " + getErrorString(errorCode))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
