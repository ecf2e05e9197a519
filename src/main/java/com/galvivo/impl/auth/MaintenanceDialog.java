/*
 * Builds a maintenance notice from either an Auth or an AuthV4 maintenance info and, when it is
 * dismissed, opens a link and closes the app, closes the app, or hands control back to the caller.
 * Both constructors seed action and url from the info, optionally add a customer-link button that
 * overrides them on click, and route dismissal into excuteButtonAction. show() posts the display
 * to the main thread.
 */
package com.galvivo.impl.auth;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;

import com.galvivo.Auth;
import com.galvivo.AuthV4;
import com.galvivo.HiveActivity;
import com.galvivo.helper.HiveDialog;

public class MaintenanceDialog {

    /**
     * Built once in the constructor; also handed to the caller's listener as the DialogInterface
     * when the action is 3.
     */
    private final HiveDialog maintenanceDialog;
    /**
     * Read only at dismissal; it is a field because the customer button's click rewrites it and
     * url before the dialog closes.
     */
    private int action = 3;
    private String url = null;

    public MaintenanceDialog( final Context context, final Auth.AuthMaintenanceInfo authMaintenanceInfo, final DialogInterface.OnDismissListener listener ) {

        // A missing action falls back to 3, which only notifies the listener.
        action = authMaintenanceInfo.action != null ? authMaintenanceInfo.action.getValue(): 3;
        url = authMaintenanceInfo.url;

        HiveDialog.Builder builder = new HiveDialog.Builder( context );
        builder.setTitle( authMaintenanceInfo.title );
        builder.setMessage( authMaintenanceInfo.message );
        builder.setTimer(authMaintenanceInfo.remainingTime);

        // The customer button appears only when both its label and link are non-empty; it then
        // takes button1 and the plain button moves to button2. Clicking it sets action 1 and the
        // customer link, so a dismissal after that click opens the link and closes the app.
        if(!TextUtils.isEmpty(authMaintenanceInfo.customerButton) && !TextUtils.isEmpty(authMaintenanceInfo.customerLink)) {
            builder.setButton1( authMaintenanceInfo.customerButton, new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    action = 1;
                    url = authMaintenanceInfo.customerLink;
                }
            } );

            // Empty handlers leave action and url as seeded from the info, so the dismissal
            // follows the server-provided action.
            builder.setButton2(authMaintenanceInfo.button, new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                }
            } );
        }
        else{
            builder.setButton1(authMaintenanceInfo.button, new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                }
            } );
        }

        builder.setDissmissListener( new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss( DialogInterface dialog ) {
                excuteButtonAction( context, action, url, listener );
            }
        } );

        this.maintenanceDialog = builder.create();
    }

    public MaintenanceDialog( final Context context, final AuthV4.AuthV4MaintenanceInfo authV4MaintenanceInfo, final DialogInterface.OnDismissListener listener ) {

        action = authV4MaintenanceInfo.action != null ? authV4MaintenanceInfo.action.getValue(): 3;
        url = authV4MaintenanceInfo.url;

        HiveDialog.Builder builder = new HiveDialog.Builder( context );

        StringBuffer strBuf = new StringBuffer();

        // Both dates must be non-empty to be shown; with start "A", end "B" and message "M" the
        // text is "A - B\n\nM", otherwise just "M".
        if(!TextUtils.isEmpty(authV4MaintenanceInfo.startDate) && !TextUtils.isEmpty(authV4MaintenanceInfo.endDate)){
            strBuf.append(authV4MaintenanceInfo.startDate).append(" - ").append(authV4MaintenanceInfo.endDate);
            strBuf.append("\n\n").append(authV4MaintenanceInfo.message);
        }
        else{
            strBuf.append(authV4MaintenanceInfo.message);
        }

        builder.setTitle( authV4MaintenanceInfo.title );
        builder.setMessage( strBuf.toString() );
        builder.setTimer(authV4MaintenanceInfo.remainingTime);

        if(!TextUtils.isEmpty(authV4MaintenanceInfo.customerButton) && !TextUtils.isEmpty(authV4MaintenanceInfo.customerLink)) {
            builder.setButton1( authV4MaintenanceInfo.customerButton, new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    action = 1;
                    url = authV4MaintenanceInfo.customerLink;
                }
            } );

            builder.setButton2(authV4MaintenanceInfo.button, new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                }
            } );
        }
        else{
            builder.setButton1(authV4MaintenanceInfo.button, new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                }
            } );
        }

        builder.setDissmissListener( new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss( DialogInterface dialog ) {
                excuteButtonAction( context,action, url, listener );
            }
        } );

        this.maintenanceDialog = builder.create();
    }

    public void show() {
        // Posting to the main looper lets show() be called from any thread, since a dialog must be
        // shown on the UI thread.
        Handler handler = new Handler( Looper.getMainLooper() );
        handler.post( new Runnable() {
            public void run() {
                maintenanceDialog.show();
            }
        } );
    }

    // 1 opens the url and closes the app, 3 hands control back to the listener, anything else closes the app.
    private void excuteButtonAction(final Context context, int action, String url, final DialogInterface.OnDismissListener listener) {
        // Case 1 closes the app even when url is empty or the view activity fails to start,
        // because the failure is caught and finishAffinity still runs.
        switch ( action ) {
            case 1:
                if( !TextUtils.isEmpty( url ) ) {
                    Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
                    intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

                    try{
                        context.startActivity( intent );
                    }catch( Exception e ) {
                        e.printStackTrace();
                    }
                }

                // Finishes the task stack of the most recent activity tracked by HiveActivity, not
                // of the context passed in.
                ActivityCompat.finishAffinity( HiveActivity.getRecentActivity() );
                break;

            case 3:
                // With no listener, action 3 does nothing beyond the dismissal itself.
                if( listener != null ) {
                    listener.onDismiss( maintenanceDialog );
                }
                break;

            default:
                ActivityCompat.finishAffinity( HiveActivity.getRecentActivity() );
                break;
        }

    }
}
