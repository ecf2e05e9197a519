package com.galvivo.auth

import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Html
import android.widget.TextView
import com.galvivo.ui.Resource
import com.galvivo.ui.dialog.HiveDefaultPopupDialog
import com.galvivo.ui.dialog.HivePopupDialog
import java.util.Locale

/**
 * The maintenance and blacklist notice: the default popup, an HTML message for the blacklist, and
 * a countdown under the message when a remaining time is set. At zero the time is marked
 * REMAINING_TIME_OVER (which the builder's getTimer reads back) and the notice closes.
 */
internal class AuthMaintenancePopupDialog(private val params: HivePopupDialogParams) : HiveDefaultPopupDialog(params) {
    /**
     * Ticks are posted to the main looper, the thread that may update the message view.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var message: CharSequence? = null

    override fun hivePopupDialogButtonSetting(params: HivePopupDialogParams) {
        if (params.dialogType == HivePopupDialogParams.NativeDialogType.BLACKLIST) {
            // The blacklist message is turned into HTML before the default setup runs, so the
            // popup gets the styled text.
            @Suppress("DEPRECATION")
            params.message = params.message?.let { Html.fromHtml(it.toString()) }
        }
        super.hivePopupDialogButtonSetting(params)
        // Read after the default setup, so the countdown is placed under the message the popup
        // actually shows.
        message = params.message
        if (params.remainingTime > 0) {
            // elapsedRealtime does not follow changes to the wall clock. For example, 90 seconds
            // sets the deadline 90000 ms after now.
            params.dialogCloseTime = SystemClock.elapsedRealtime() + params.remainingTime * 1000L
            tick()
        }
    }

    private fun tick() {
        // Recomputed from the fixed deadline, so late ticks add no drift.
        params.remainingTime = ((params.dialogCloseTime - SystemClock.elapsedRealtime()) / 1000L).toInt()
        // Integer division truncates, so 2999 ms left shows 2. Under 1000 ms left reads 0, which
        // ends the countdown and closes the notice.
        if (params.remainingTime <= 0) {
            params.remainingTime = REMAINING_TIME_OVER
            dismiss()
            return
        }
        // For example, 3725 seconds shows as 01:02:05. Hours are not capped at 24.
        val time = params.remainingTime.let { String.format(Locale.US, "%02d:%02d:%02d", it / 3600, it / 60 % 60, it % 60) }
        findViewById<TextView>(Resource.getViewId(params.context, "hive_default_popup_dialog_message"))?.text =
            if (message.isNullOrEmpty()) time else "$message\n\n$time"
        handler.postDelayed({ tick() }, 1000L)
    }

    override fun dismiss() {
        // Drops the pending tick, so a closed notice is never updated or dismissed a second time.
        handler.removeCallbacksAndMessages(null)
        super.dismiss()
    }

    class Builder(context: Context) : HivePopupDialog.Builder(context) {
        fun setTimer(second: Int): Builder {
            hivePopupDialogParams.remainingTime = second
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

        /**
         * The layout must be loaded before the button setting, because the first tick looks up the
         * message view by id.
         */
        override fun create(): AuthMaintenancePopupDialog = AuthMaintenancePopupDialog(hivePopupDialogParams).apply {
            hivePopupDialogLoadLayout(hivePopupDialogParams)
            hivePopupDialogButtonSetting(hivePopupDialogParams)
        }
    }

    companion object {
        /**
         * The value getTimer returns once the countdown has reached zero.
         */
        const val REMAINING_TIME_OVER = -99
    }
}
