package com.galvivo.ui.dialog

import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.View
import android.widget.TextView
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.HiveAnimationButton

/**
 * The plain popup (layout "hive_default_popup"): title, message and up to three buttons. Views
 * with no text, and the close button with no listener, are hidden; each button runs its listener
 * and then dismisses the dialog.
 */
open class HiveDefaultPopupDialog(params: HivePopupDialogParams) : HivePopupDialog(params) {

    /**
     * A button whose text is null or empty is hidden.
     */
    override fun hivePopupDialogLoadLayout(params: HivePopupDialogParams) {
        setContentView(Resource.getLayoutId(params.context, "hive_default_popup"))
        val hasSub = !params.subButtonText.isNullOrEmpty()
        val hasMain = !params.mainButtonText.isNullOrEmpty()
        if (!hasSub) view(params, "popup_button_sub_button").visibility = View.GONE
        if (!hasMain) view(params, "popup_button_main_button").visibility = View.GONE
        // The spacer is shown only when both buttons remain, so a lone button has no gap beside
        // it.
        if (hasSub && hasMain) view(params, "popup_button_space").visibility = View.VISIBLE
    }

    override fun hivePopupDialogButtonSetting(params: HivePopupDialogParams) {
        // A null or empty title or message hides its view instead of leaving an empty line.
        showText(view(params, "hive_default_popup_dialog_title") as TextView, params.title)
        showText(view(params, "hive_default_popup_dialog_message") as TextView, params.message)
        val subButton = view(params, "hive_default_popup_dialog_sub_button") as TextView
        val mainButton = view(params, "hive_default_popup_dialog_main_button") as TextView
        subButton.text = params.subButtonText
        mainButton.text = params.mainButtonText
        subButton.setTouchEffect { onButton(it, params.subButtonListener) }
        mainButton.setTouchEffect { onButton(it, params.mainButtonListener) }

        val closeButton = view(params, "hive_default_popup_dialog_close") as HiveAnimationButton
        // Without a listener there is no close button at all; with one, a tap runs the listener
        // and then dismisses.
        if (params.closeButtonListener == null) {
            closeButton.visibility = View.GONE
        } else {
            closeButton.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
                override fun onClick() = onButton(closeButton, params.closeButtonListener)
            })
        }

        // Set only when given, so an absent one does not clear a listener set elsewhere.
        params.cancelListener?.let { setOnCancelListener(it) }
        params.dismissListener?.let { setOnDismissListener(it) }
    }

    private fun view(params: HivePopupDialogParams, name: String): View =
        findViewById(Resource.getViewId(params.context, name))

    private fun showText(view: TextView, text: CharSequence?) {
        if (text.isNullOrEmpty()) view.visibility = View.GONE else view.text = text
    }

    private fun onButton(view: View, listener: View.OnClickListener?) {
        // On a later main-looper turn, so the touch effect ends before the dialog closes.
        Handler(Looper.getMainLooper()).post {
            // A null listener still dismisses.
            listener?.onClick(view)
            dismiss()
        }
    }

    class Builder(context: Context) : HivePopupDialog.Builder(context) {
        /**
         * Replaces any plain message set before; the one-argument fromHtml also works on older API
         * levels.
         */
        fun setHtmlMessage(html: String): Builder {
            @Suppress("DEPRECATION")
            hivePopupDialogParams.message = Html.fromHtml(html)
            return this
        }

        fun setDismissListener(listener: DialogInterface.OnDismissListener): Builder {
            hivePopupDialogParams.dismissListener = listener
            return this
        }

        /**
         * The layout must load first, because button setting finds its views in the content view.
         */
        override fun create(): HiveDefaultPopupDialog {
            val dialog = HiveDefaultPopupDialog(hivePopupDialogParams)
            dialog.hivePopupDialogLoadLayout(hivePopupDialogParams)
            dialog.hivePopupDialogButtonSetting(hivePopupDialogParams)
            return dialog
        }
    }
}
