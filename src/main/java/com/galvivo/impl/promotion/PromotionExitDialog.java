/*
 * Wraps a three-button HiveDialog built from a more-games response. Close reports onExit, while
 * cancel or a back press reports onCancel. The more button opens the response url in an external
 * viewer before reporting onMoreGames. show posts the real show to the main looper, and a static
 * flag shared by all instances ignores repeat calls until the dialog is dismissed or its posted
 * show throws.
 */
package com.galvivo.impl.promotion;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.galvivo.helper.HiveDialog;

public class PromotionExitDialog
{
    private final HiveDialog exitDialog;
    /**
     * Static, so it is shared by every PromotionExitDialog; while true, show on any instance does
     * nothing.
     */
    private static boolean bShowing = false;

    public interface PromotionExitDialogListener
    {
        void onDialogShow();
        void onExit();
        void onCancel();
        void onMoreGames();
    }

    public PromotionExitDialog(final Context context, final PromotionNetwork.ResponseMoregames responseApiMoregames, final PromotionExitDialogListener listener)
    {
        HiveDialog.Builder builder = new HiveDialog.Builder(context);
        builder.setTitle(responseApiMoregames.label_msg);

        builder.setButton1(responseApiMoregames.label_close, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if( listener != null )
                    listener.onExit();
            }
        });

        builder.setButton2(responseApiMoregames.label_cancel, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if( listener != null )
                    listener.onCancel();
            }
        });

        builder.setButton3(responseApiMoregames.label_more, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A null or empty url skips the launch, but onMoreGames is still reported.
                if( TextUtils.isEmpty(responseApiMoregames.url) == false )
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(responseApiMoregames.url));
                    // NEW_TASK lets startActivity work from a non-Activity context; a failed
                    // launch, such as no app handling the url, is printed and swallowed.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try
                    {
                        context.startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                if( listener != null)
                    listener.onMoreGames();
            }
        });

        exitDialog = builder.create();

        // A back press cancels the dialog, which reaches the cancel listener below and so
        // onCancel.
        exitDialog.setCancelable(true);

        exitDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if( listener != null )
                    listener.onCancel();
            }
        });

        exitDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // The flag is cleared on dismiss, or when the posted show fails.
                bShowing = false;
            }
        });

        exitDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                listener.onDialogShow();
            }
        });
    }

    public void show()
    {
        if( bShowing == false )
        {
            // Set before posting, so a second call made before the runnable runs is ignored;
            // posting to the main looper lets show be called from any thread.
            bShowing = true;
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        exitDialog.show();
                    }
                    catch (Exception e)
                    {
                        // Cleared on failure so that later show calls are not blocked.
                        bShowing = false;
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
