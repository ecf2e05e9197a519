package com.galvivo.auth

import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Html
import android.view.View
import android.widget.TextView
import com.galvivo.ui.Resource
import com.galvivo.ui.dialog.HivePopupDialog
import com.galvivo.ui.dialog.HivePopupDialog.HivePopupDialogParams
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.HiveAnimationButton

/**
 * The maintenance and blacklist notice (layout "hive_default_popup"). With a timer the remaining
 * time counts down under the message; at zero the timer reads REMAINING_TIME_OVER and the dialog
 * closes. A blacklist notice shows its message as HTML.
 */
class AuthMaintenancePopupDialog(params: HivePopupDialogParams) : HivePopupDialog(params) {

    companion object {
        const val REMAINING_TIME_OVER = -99
    }

    private val handler = Handler(Looper.getMainLooper())
    private var messageView: TextView? = null

    override fun hivePopupDialogLoadLayout(params: HivePopupDialogParams) {
        setContentView(Resource.getLayoutId(params.context, "hive_default_popup"))
        val hasSub = !params.subButtonText.isNullOrEmpty()
        val hasMain = !params.mainButtonText.isNullOrEmpty()
        if (!hasSub) view(params, "popup_button_sub_button").visibility = View.GONE
        if (!hasMain) view(params, "popup_button_main_button").visibility = View.GONE
        if (hasSub && hasMain) view(params, "popup_button_space").visibility = View.VISIBLE
    }

    override fun hivePopupDialogButtonSetting(params: HivePopupDialogParams) {
        val title = view(params, "hive_default_popup_dialog_title") as TextView
        if (params.title.isNullOrEmpty()) title.visibility = View.GONE else title.text = params.title
        @Suppress("DEPRECATION")
        if (params.dialogType == HivePopupDialogParams.NativeDialogType.BLACKLIST) {
            params.message = params.message?.let { Html.fromHtml(it.toString()) }
        }
        messageView = view(params, "hive_default_popup_dialog_message") as TextView
        showMessage(params)

        val subButton = view(params, "hive_default_popup_dialog_sub_button") as TextView
        val mainButton = view(params, "hive_default_popup_dialog_main_button") as TextView
        subButton.text = params.subButtonText
        mainButton.text = params.mainButtonText
        subButton.setTouchEffect { onButton(it, params.subButtonListener) }
        mainButton.setTouchEffect { onButton(it, params.mainButtonListener) }
        val closeButton = view(params, "hive_default_popup_dialog_close") as HiveAnimationButton
        if (params.closeButtonListener == null) {
            closeButton.visibility = View.GONE
        } else {
            closeButton.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
                override fun onClick() = onButton(closeButton, params.closeButtonListener)
            })
        }

        params.cancelListener?.let { setOnCancelListener(it) }
        // The countdown stops with the dialog.
        setOnDismissListener { dialog ->
            handler.removeCallbacksAndMessages(null)
            params.dismissListener?.onDismiss(dialog)
        }
        if (params.remainingTime > 0) {
            handler.post(object : Runnable {
                override fun run() {
                    // Recomputed from the fixed deadline, so late ticks add no drift.
                    params.remainingTime = ((params.dialogCloseTime - SystemClock.elapsedRealtime()) / 1000L).toInt()
                    if (params.remainingTime <= 0) {
                        params.remainingTime = REMAINING_TIME_OVER
                        dismiss()
                    } else {
                        showMessage(params)
                        handler.postDelayed(this, 1000)
                    }
                }
            })
        }
    }

    private fun showMessage(params: HivePopupDialogParams) {
        val view = messageView ?: return
        val time = params.remainingTime
        val text: CharSequence? = if (time > 0) {
            // hh:mm:ss, each field two digits; 3725 gives "01:02:05".
            "${params.message ?: ""}\n\n" + String.format("%02d:%02d:%02d", time / 3600, time / 60 % 60, time % 60)
        } else {
            params.message
        }
        if (text.isNullOrEmpty()) view.visibility = View.GONE else view.text = text
    }

    private fun view(params: HivePopupDialogParams, name: String): View =
        findViewById(Resource.getViewId(params.context, name))

    private fun onButton(view: View, listener: View.OnClickListener?) {
        // On a later main-looper turn, so the touch effect ends before the dialog closes.
        handler.post {
            listener?.onClick(view)
            dismiss()
        }
    }

    class Builder(context: Context) : HivePopupDialog.Builder(context) {
        /**
         * The deadline is fixed now, so time before show() counts down too. 0 or less shows no
         * timer.
         */
        fun setTimer(second: Int): Builder {
            hivePopupDialogParams.remainingTime = second
            hivePopupDialogParams.dialogCloseTime = SystemClock.elapsedRealtime() + second * 1000L
            return this
        }

        fun getTimer(): Int = hivePopupDialogParams.remainingTime

        fun setCancelListener(listener: DialogInterface.OnCancelListener): Builder {
            hivePopupDialogParams.cancelListener = listener
            return this
        }

        fun setDissmissListener(listener: DialogInterface.OnDismissListener): Builder {
            hivePopupDialogParams.dismissListener = listener
            return this
        }

        override fun create(): AuthMaintenancePopupDialog {
            val dialog = AuthMaintenancePopupDialog(hivePopupDialogParams)
            dialog.hivePopupDialogLoadLayout(hivePopupDialogParams)
            dialog.hivePopupDialogButtonSetting(hivePopupDialogParams)
            return dialog
        }
    }
}
