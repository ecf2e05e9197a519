/*
 * Builds a popup that shows a localized error message with one main button, and shows it on the
 * main thread. The close button, the main button and dismissal all report to the same onClose
 * callback.
 */
package com.galvivo.promotion

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.galvivo.ui.Resource
import com.galvivo.ui.dialog.HiveDefaultPopupDialog

class EngagementErrorDialog(context: Context, listener: EngagementErrorDialogListener?) {

    private val engagementErrorDialog: HiveDefaultPopupDialog


    /**
     * A missing resource string falls back to empty text rather than null.
     */
    private var textMessage = Resource.getString("hive_promotion_ue_errordialog_message") ?: ""
    private var closeMessage = Resource.getString("hive_permission_ok") ?: ""

    init {
        val builder = HiveDefaultPopupDialog.Builder(context)
        builder.setMessage(textMessage)

        builder.setCloseButton("") {
            listener?.onClose()
        }

        builder.setMainButton(closeMessage) {
            listener?.onClose()
        }

        builder.setDismissListener {
            listener?.onClose()
        }

        engagementErrorDialog = builder.create()
    }

    /**
     *  메인 스레드에서 Dialog 를 화면에 표시한다.
     *  @return Handler.post 의 결과
     */
    fun show(): Boolean {
        val handler = Handler(Looper.getMainLooper())
        // Posting lets show() be called from any thread. The Boolean returned only says whether
        // the task was queued, not whether the dialog appeared.
        return handler.post { engagementErrorDialog.show() }
    }

    fun dismiss() {
        engagementErrorDialog.dismiss()
    }

    interface EngagementErrorDialogListener {
        fun onClose()
    }
}
