/*
 * Builds a dialog from a server response's title, message, email, MDN and one button. The
 * response's buttonAction runs both when that button is clicked and when the dialog is cancelled.
 * Action 3 hands the dialog to the caller's dismiss listener; any other action finishes the task
 * stack of the most recent activity.
 */
package com.galvivo.impl.iap;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;

import com.galvivo.HiveActivity;
import com.galvivo.helper.HiveDialog;

public class IAPDialog {

    /**
     * Created once in the constructor; also passed to the dismiss listener on action 3.
     */
    private final HiveDialog iapDialog;

    public IAPDialog(final Context context, final IAPNetwork.Response response, final DialogInterface.OnDismissListener listener){
        HiveDialog.Builder builder = new HiveDialog.Builder(context);

        builder.setTitle(response.title);
        builder.setMessage(response.message);
        builder.setEmail(response.email);
        builder.setMdn(response.mdn);
        builder.setButton1(response.button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                excuteButtonAction(context, response.buttonAction, response.buttonUrl, listener);
            }
        });
        builder.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                excuteButtonAction(context, response.buttonAction, response.buttonUrl, listener);
            }
        });

        iapDialog = builder.create();
    }

    /**
     * Posting to the main looper lets show be called from any thread; the dialog appears on a
     * later main-loop pass, not during this call.
     */
    public void show(){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                iapDialog.show();
            }
        });
    }

    /**
     * Any value other than 1 and 3, including 0 or an unknown code, takes the default branch and
     * closes the game.
     */
    private void excuteButtonAction(Context context, int buttonAction, String buttonUrl, DialogInterface.OnDismissListener listener){
        switch (buttonAction){
            case 1:
                // open the given URL, if any, then close the game
                if(!TextUtils.isEmpty(buttonUrl)){
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(buttonUrl));
                    // The context may not be an activity, and starting an activity from a
                    // non-activity context needs this flag.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                ActivityCompat.finishAffinity(HiveActivity.getRecentActivity());
                break;
            case 3:
                // only close the dialog
                if(listener != null)
                    listener.onDismiss(iapDialog);
                break;
            default:
                ActivityCompat.finishAffinity(HiveActivity.getRecentActivity());
                break;
        }
    }

}
