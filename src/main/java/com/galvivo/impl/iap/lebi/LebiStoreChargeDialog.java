/*
 * Builds a two-button HiveDialog that tells the user how much Lebi they lack and passes their
 * choice to a LebiChargeListener. The dialog is created once in the constructor, with its text
 * taken from named string resources. show posts the display to the main looper, so it can be
 * called from any thread.
 */
package com.galvivo.impl.iap.lebi;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.galvivo.base.Resource;
import com.galvivo.helper.HiveDialog;

public class LebiStoreChargeDialog {

    private final HiveDialog lebiChargeDialog;

    private String textTitle;
    private String textMessage;
    private String textBtnLeft;
    private String textBtnRight;

    public interface LebiChargeListener {
        void onCancel();
        void onCharge();
    }

    public LebiStoreChargeDialog(Context context, int lackLebi, LebiChargeListener listener) {
        HiveDialog.Builder builder = new HiveDialog.Builder(context);

        // setText must run before the message is assembled, since the HTML message puts
        // textMessage in grey and then lackLebi in red; a shortfall of 300 shows 300 after the
        // text.
        setText(context);
        String message = "<font color=\"#777777\">"
                + textMessage
                + "</font>"
                + "<font color=\"#D82A2A\">"
                + String.valueOf(lackLebi)
                + "<font>";

        builder.setTitle(textTitle);
        builder.setHtmlMessage(message);

        builder.setButton1(textBtnLeft, new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Each callback checks for a null listener, so passing null still shows a working
                // dialog that simply reports nothing.
                if (listener != null)
                    listener.onCancel();
            }
        });
        builder.setButton2(textBtnRight, new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onCharge();
            }
        });

        // A dismissal without a button press, such as the back key, is also reported as onCancel,
        // so the listener can't tell it apart from the left button.
        builder.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (listener != null)
                    listener.onCancel();
            }
        });

        lebiChargeDialog = builder.create();
    }

    public void show() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable(){
            @Override
            public void run() {
                lebiChargeDialog.show();
            }
        });
    }

    private void setText(Context context) {
        textTitle = Resource.getString(context, "hive_lebistore_charge_dialog_title");
        textMessage = Resource.getString(context, "hive_lebistore_charge_dialog_message");
        textBtnLeft = Resource.getString(context, "hive_lebistore_charge_dialog_btn_left");
        textBtnRight = Resource.getString(context, "hive_lebistore_charge_dialog_btn_right");
    }
}
