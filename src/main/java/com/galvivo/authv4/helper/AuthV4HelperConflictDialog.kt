/*
 * Shows a full-screen, non-cancelable dialog whose title names a provider type, with yes and no
 * buttons, and reports the choice to the given listener. The constructor sets up the window,
 * inflates the layout by resource name and fills its texts from string resources. Each button
 * calls dismiss(Boolean), which closes the dialog and sends one result to the listener.
 */
package com.galvivo.authv4.helper

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect

class AuthV4HelperConflictDialog : Dialog {
    private var titleText: TextView? = null
    private var messageText: TextView? = null
    private var buttonYes: TextView? = null
    private var buttonNo: TextView? = null
    private val listener: AuthV4.Helper.AuthV4HelperListener
    /**
     * Set after the first dismiss(Boolean) call, so the listener is called only once even if both
     * buttons are tapped.
     */
    private var isDismiss = false

    constructor(activity: Activity, providerType: AuthV4.ProviderType, listener: AuthV4.Helper.AuthV4HelperListener)
            : super(activity, android.R.style.Theme_NoTitleBar_Fullscreen) {
        this.listener = listener

        // Must be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        val params = window?.attributes
        params?.dimAmount = 0.8f

        setContentView(Resource.getLayoutId(activity,"hive_authv4_helper_conflict_popup"))
        // The back key and outside touches do not close the dialog, so a result only comes from
        // the buttons.
        setCancelable(false)

        titleText = findViewById(Resource.getViewId(activity,"hive_helper_conflict_dialog_title"))
        messageText = findViewById(Resource.getViewId(activity,"hive_helper_conflict_dialog_message"))
        // The yes button is the "sub" view and the no button is the "main" view.
        buttonYes = findViewById(Resource.getViewId(activity,"hive_helper_conflict_dialog_sub_button"))
        buttonNo = findViewById(Resource.getViewId(activity,"hive_helper_conflict_dialog_main_button"))

        var resultString = "";
        (Resource.getString("hive_authv4helper_dialog_conflictmsg2") ?: "").let{
            resultString = String.format(it, AuthV4Impl.providerTypeToString(providerType))
        }
        titleText?.text = resultString;
        messageText?.text = Resource.getString("hive_authv4helper_dialog_warningmsg")
        buttonYes?.text = Resource.getString("hive_authv4helper_dialog_yesbutton")
        buttonNo?.text = Resource.getString("hive_authv4helper_dialog_nobutton")

        buttonYes?.setTouchEffect { dismiss(true) }
        buttonNo?.setTouchEffect { dismiss(false) }
    }

    /**
     * True sends a ResultAPI with PLAYER_CHANGE and AuthV4PlayerChange; false sends a default
     * ResultAPI. Both pass null as the second argument.
     */
    fun dismiss(isChangeAccount: Boolean) {
        if (isDismiss) return

        this.dismiss()
        isDismiss = true
        if(isChangeAccount)
        {
            val result = ResultAPI(ResultAPI.PLAYER_CHANGE, ResultAPI.Code.AuthV4PlayerChange)
            listener.onAuthV4Helper(result, null)
        }
        else
        {
            val result = ResultAPI()
            listener.onAuthV4Helper(result, null)
        }
    }
}
