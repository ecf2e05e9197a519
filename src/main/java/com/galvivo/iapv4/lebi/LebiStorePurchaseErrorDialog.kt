/*
 * Wraps a HiveDefaultPopupDialog that shows a localized purchase-error message with one button and
 * an empty title. The dialog is built once in the constructor, and the caller's listener is
 * attached to the dialog's dismiss listener rather than to the button.
 */
package com.galvivo.iapv4.lebi

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.galvivo.ui.Configuration
import com.galvivo.ui.Resource
import com.galvivo.ui.dialog.HiveDefaultPopupDialog

class LebiStorePurchaseErrorDialog(context: Context, listener: () -> Unit) {

    private val textTitle = ""
    /**
     * A missing string resource falls back to empty text instead of null.
     */
    private var textMessage = Resource.getString("hive_lebistore_purchase_error_dialog_message") ?: ""
    private var textBtn = Resource.getString("hive_lebistore_purchase_error_dialog_btn") ?: ""
    private val lebiPurchaseErrorDialog : HiveDefaultPopupDialog

    init {
        val builder = HiveDefaultPopupDialog.Builder(context)
        // The message color follows the theme: hiveLight uses #627793 and any other theme uses
        // #828FAB.
        val colorStr = if (Configuration.hiveTheme == Configuration.HiveTheme.hiveLight) "#627793" else "#828FAB"
        val htmlMessage = "<font color=\"$colorStr\">$textMessage</font>"
        builder.setTitle(textTitle)
        builder.setHtmlMessage(htmlMessage)
        // The button only closes the dialog; the listener runs on dismiss.
        builder.setMainButton(textBtn){

        }

        builder.setDismissListener {
            listener.invoke()
        }
        lebiPurchaseErrorDialog = builder.create()
    }

    fun show() {
        // show() posts to the main looper so callers on any thread can use it, and the dialog
        // appears on a later main-thread pass; dismiss() acts at once on the calling thread.
        Handler(Looper.getMainLooper()).post {
            lebiPurchaseErrorDialog.show()
        }
    }

    fun dismiss() {
        lebiPurchaseErrorDialog.dismiss()
    }
}
