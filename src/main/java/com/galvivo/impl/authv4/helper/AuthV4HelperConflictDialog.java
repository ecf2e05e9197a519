/*
 * Shows a modal dialog that asks whether to switch player after an account conflict and passes the
 * choice to an AuthV4HelperListener. The constructor loads the layout, views and strings by
 * resource name through Configuration's context. The main message depends on the provider type,
 * and both buttons route to dismiss(boolean). dismiss closes the dialog, then reports either
 * AuthV4PlayerChange or a default ResultAPI. show() resizes five spacer views shortly after
 * display, scaled to the main text's measured height.
 */
package com.galvivo.impl.authv4.helper;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.base.Resource;

public class AuthV4HelperConflictDialog extends Dialog {

    public AuthV4HelperConflictDialog(final AuthV4.ProviderType aProviderType, final AuthV4.Helper.AuthV4HelperListener aListener) {
        super(Configuration.getContext());

        //요 두가지는 가급적 함께 사용할것.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A ColorDrawable with color 0 is fully transparent, so only the layout's own background
        // is visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        // Dims the screen behind the dialog; the strength is set by dimAmount below.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        //뒤의 dim 레벨을 조절.0(focus X) ~ 1(dim)
        WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);

        // Set Layout
        final int dialogLayoutResId = Resource.getLayoutId(Configuration.getContext(), "hive_authv4helper_conflictdialog");
        setContentView(dialogLayoutResId);
        // With cancel disabled, the back key cannot close the dialog, so the listener is reached
        // only through the two buttons.
        setCancelable(false);

        // Initialize dialog layout
        this.mainText = (TextView) findViewById(Resource.getViewId(Configuration.getContext(), "conflictdialog_conflictmsg"));
        this.subText = (TextView) findViewById(Resource.getViewId(Configuration.getContext(), "conflictdialog_warningmsg"));
        this.margin1 = (TextView) findViewById(Resource.getViewId(Configuration.getContext(), "conflictdialog_margin1"));
        this.margin2 = (TextView) findViewById(Resource.getViewId(Configuration.getContext(), "conflictdialog_margin2"));
        this.margin3 = (TextView) findViewById(Resource.getViewId(Configuration.getContext(), "conflictdialog_margin3"));
        this.margin4 = (TextView) findViewById(Resource.getViewId(Configuration.getContext(), "conflictdialog_margin4"));
        this.margin5 = (TextView) findViewById(Resource.getViewId(Configuration.getContext(), "conflictdialog_margin5"));
        this.button_yes = (Button) findViewById(Resource.getViewId(Configuration.getContext(), "conflictdialog_button_yes"));
        this.button_no = (Button) findViewById(Resource.getViewId(Configuration.getContext(), "conflictdialog_button_no"));

        // GOOGLE gets conflictmsg1, and every other provider type shares conflictmsg2.
        if (aProviderType == AuthV4.ProviderType.GOOGLE) {
            mainText.setText(Resource.getString(Configuration.getContext(), "hive_authv4helper_dialog_conflictmsg1"));
        } else {
            mainText.setText(Resource.getString(Configuration.getContext(), "hive_authv4helper_dialog_conflictmsg2"));
        }
        subText.setText(Resource.getString(Configuration.getContext(), "hive_authv4helper_dialog_warningmsg"));
        button_yes.setText(Resource.getString(Configuration.getContext(), "hive_authv4helper_dialog_yesbutton"));
        button_no.setText(Resource.getString(Configuration.getContext(), "hive_authv4helper_dialog_nobutton"));
        button_yes.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                dismiss(true);
            }
        });
        button_no.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                dismiss(false);
            }
        });

        // Member variable
        this.providerType = aProviderType;
        this.listener = aListener;
    }

    // Member variable
    public Button button_yes = null;
    public Button button_no = null;
    Context context = null;
    AuthV4.Helper.AuthV4HelperListener listener = null;
    AuthV4.ProviderType providerType = null;

    private TextView margin1 = null;
    private TextView margin2 = null;
    private TextView margin3 = null;
    private TextView margin4 = null;
    private TextView margin5 = null;

    private TextView mainText = null;
    private TextView subText = null;

    /**
     * Closes the dialog before notifying. Yes reports code -15 with AuthV4PlayerChange, and no
     * reports a default ResultAPI. The listener is passed null as its second argument in both
     * cases and must be non-null.
     */
    public void dismiss(boolean isSwitchPlayer) {
        dismiss();
        if (isSwitchPlayer) {
            final ResultAPI apiResult = new ResultAPI(-15, ResultAPI.Code.AuthV4PlayerChange);
            listener.onAuthV4Helper(apiResult, null);
        } else {
            final ResultAPI apiResult = new ResultAPI();
            listener.onAuthV4Helper(apiResult, null);
        }
    }

    @Override
    public void show() {
        super.show();

        // Adjust margin of dialog
        final Handler handler_adjust_layout = new Handler();
        // The 10 ms delay lets the first layout pass finish, because getHeight() returns 0 before
        // a view has been laid out.
        handler_adjust_layout.postDelayed(new Runnable() {
            public void run() {
                final int main_text_height = mainText.getHeight();
                // The integer division happens before the double multiply. With a height of 100:
                // 100/30 = 3, then 3×7.3, 4.9 and 3.7 truncate to 21, 14 and 11. Any height under
                // 30 gives 0.
                final int margin1_height = (int) (main_text_height * 1 / 30 * 7.3);
                final int margin2_height = (int) (main_text_height * 1 / 30 * 4.9);
                final int margin3_height = (int) (main_text_height * 1 / 30 * 3.7);

                margin1.setHeight(margin1_height);
                margin2.setHeight(margin2_height);
                // margin3 reuses margin1's height, and margins 4 and 5 both use margin3_height, so
                // there are three distinct sizes across five spacers.
                margin3.setHeight(margin1_height);
                margin4.setHeight(margin3_height);
                margin5.setHeight(margin3_height);
            }
        }, 10);
    }
}
