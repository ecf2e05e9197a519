/*
 * Builds a popup dialog whose layout depends on the dialog type, hides any title, message or
 * button whose text is empty, and sends every button press through one shared click handler. That
 * handler defers to the main looper, calls the callback for the pressed button, then dismisses the
 * dialog. Builder.create runs hivePopupDialogLoadLayout before hivePopupDialogButtonSetting,
 * because the second looks up views inside the content view the first installs. Cancel and dismiss
 * listeners from the params are attached only when they are non-null.
 */
package com.galvivo.ui.promotion

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.galvivo.ui.Resource
import com.galvivo.ui.dialog.HivePopupDialog
import com.galvivo.ui.dialog.HivePopupDialog.HivePopupDialogParams
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.ui.view.HiveTextView

class PromotionPopupDialog(params: HivePopupDialogParams) : HivePopupDialog(params) {
    /**
     * View 세팅
     * */
    override fun hivePopupDialogLoadLayout(params: HivePopupDialogParams) {
        // The review type gets its own layout and every other type falls back to the default one,
        // so both layouts must contain the view ids used below.
        when (params.dialogType) {
            HivePopupDialogParams.NativeDialogType.PROMOTION_REVIEW -> {
                setContentView(Resource.getLayoutId(params.context, "hive_promotion_review_popup"))
            }
            else -> {
                setContentView(Resource.getLayoutId(params.context, "hive_default_popup"))
            }
        }

        // 버튼 텍스트가 없으면 해당 버튼을 숨기고, 두 버튼이 모두 있으면 사이 공간을 보인다.
        if (TextUtils.isEmpty(params.subButtonText)) {
            findViewById<View>(Resource.getViewId(params.context, "popup_button_sub_button")).visibility = View.GONE
        }
        if (TextUtils.isEmpty(params.mainButtonText)) {
            findViewById<View>(Resource.getViewId(params.context, "popup_button_main_button")).visibility = View.GONE
        }
        // The spacer is made visible only when both texts are non-empty, for example sub "Later"
        // and main "OK"; if either is empty, the spacer keeps whatever visibility the layout gives
        // it.
        if (!TextUtils.isEmpty(params.subButtonText) && !TextUtils.isEmpty(params.mainButtonText)) {
            findViewById<View>(Resource.getViewId(params.context, "popup_button_space")).visibility = View.VISIBLE
        }
    }

    /**
     * 버튼을 세팅하기 위한 function
     * */
    override fun hivePopupDialogButtonSetting(params: HivePopupDialogParams) {
        // These lookups search the content view, so this method must run after
        // hivePopupDialogLoadLayout has set it.
        val textviewTitle =
            findViewById<HiveTextView>(Resource.getViewId(params.context, "hive_default_popup_dialog_title"))
        val textviewMessage = findViewById<TextView>(Resource.getViewId(params.context, "hive_default_popup_dialog_message"))
        val textviewSubButton = findViewById<TextView>(Resource.getViewId(params.context, "hive_default_popup_dialog_sub_button"))
        val textviewMainButton = findViewById<TextView>(Resource.getViewId(params.context, "hive_default_popup_dialog_main_button"))

        val btnClose = findViewById<HiveAnimationButton>(Resource.getViewId(params.context, "hive_default_popup_dialog_close"))
        // TextUtils.isEmpty treats null like an empty string, so a missing title hides the view
        // rather than showing blank text.
        if (TextUtils.isEmpty(params.title)) {
            textviewTitle.visibility = View.GONE
        } else {
            textviewTitle.text = params.title
        }
        if (TextUtils.isEmpty(params.message)) {
            textviewMessage.visibility = View.GONE
        } else {
            textviewMessage.text = params.message
        }
        // With empty button text the label is left as the layout defines it; the button itself was
        // already hidden in hivePopupDialogLoadLayout.
        if (!TextUtils.isEmpty(params.subButtonText)) {
            textviewSubButton.text = params.subButtonText
        }
        if (!TextUtils.isEmpty(params.mainButtonText)) {
            textviewMainButton.text = params.mainButtonText
        }
        // One listener serves all three buttons and tells them apart by view id. The work is
        // posted to the main looper, so the callback and dismiss run after the current touch
        // handling has returned.
        val buttonListener = View.OnClickListener { v ->
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                if (v.id == textviewSubButton.id) {
                    if (params.subButtonListener != null) {
                        params.subButtonListener!!.onClick(v)
                    }
                } else if (v.id == textviewMainButton.id) {
                    if (params.mainButtonListener != null) {
                        params.mainButtonListener!!.onClick(v)
                    }
                } else if (null != btnClose && v.id == btnClose.id) {
                    if (params.closeButtonListener != null) {
                        params.closeButtonListener!!.onClick(v)
                    }
                }
                // Dismiss runs for any pressed button, even when no listener was given for it, and
                // it fires the dismiss listener attached below.
                dismiss()
            }
        }
        textviewSubButton.setTouchEffect(onClickListener = { buttonListener.onClick(it) })
        textviewMainButton.setTouchEffect(onClickListener = { buttonListener.onClick(it) })
        // This button's callback carries no view, so btnClose itself is passed to let the id match
        // above pick the close branch.
        btnClose.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                buttonListener.onClick(btnClose)
            }
        })

        if (params.cancelListener != null) {
            setOnCancelListener(params.cancelListener)
        }
        if (params.dismissListener != null) {
            setOnDismissListener(params.dismissListener)
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    class Builder(context: Context) : HivePopupDialog.Builder(context) {
        override fun create(): PromotionPopupDialog {
            val dialog = PromotionPopupDialog(hivePopupDialogParams)
            dialog.hivePopupDialogLoadLayout(hivePopupDialogParams)
            dialog.hivePopupDialogButtonSetting(hivePopupDialogParams)
            return dialog
        }
    }
}
