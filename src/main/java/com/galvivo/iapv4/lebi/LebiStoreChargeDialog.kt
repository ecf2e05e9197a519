/*
 * Builds a two-button popup asking whether to charge, showing a message followed by the balance in
 * theme-dependent colors, and reports the choice through LebiChargeListener. The button handlers
 * only record the choice in isCharge; the dismiss listener then calls onCharge or onCancel. Any
 * dismissal that happens without the main button's handler having run counts as a cancel.
 */
package com.galvivo.iapv4.lebi

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.galvivo.ui.Configuration
import com.galvivo.ui.Resource
import com.galvivo.ui.dialog.HiveDefaultPopupDialog

class LebiStoreChargeDialog(context: Context, balance: Int, listener: LebiChargeListener?) {
    private var textTitle = Resource.getString("hive_lebistore_charge_dialog_title") ?: ""
    private var textMessage = Resource.getString("hive_lebistore_charge_dialog_message") ?: ""
    private var textBtnLeft = Resource.getString("hive_lebistore_charge_dialog_btn_left") ?: ""
    private var textBtnRight = Resource.getString("hive_lebistore_charge_dialog_btn_right") ?: ""

    private val lebiChargeDialog: HiveDefaultPopupDialog

    private var isCharge = false
    private var isShowing = false

    init {
        val builder = HiveDefaultPopupDialog.Builder(context)
        builder.apply {

            val finalHtml: String

            // Only hiveLight uses the first color pair; any other theme value uses the second, and
            // the balance is appended as a raw integer after the message text.
            when(Configuration.hiveTheme == Configuration.HiveTheme.hiveLight) {
                true -> {
                    finalHtml = "<font color=\"${"#627793"}\">$textMessage</font><font color=\"${"#E21212"}\">$balance<font>"
                }
                else -> {
                    finalHtml = "<font color=\"${"#828FAB"}\">$textMessage</font><font color=\"${"#F25A5A"}\">$balance<font>"
                }
            }

            setTitle(textTitle)
            setHtmlMessage(finalHtml)

            setSubButton(textBtnLeft) {
                isCharge = false
            }
            setMainButton(textBtnRight) {
                isCharge = true
            }
            setDismissListener {
                when (isCharge) {
                    true -> listener?.onCharge()
                    else -> listener?.onCancel()
                }
            }
        }
        lebiChargeDialog = builder.create()
    }
    /**
     * Posted to the main looper so callers on any thread can show the dialog; isShowing() can
     * still return false until the posted task runs.
     */
    fun show() {
        Handler(Looper.getMainLooper()).post { lebiChargeDialog.show() }
    }

    fun isShowing(): Boolean {
        return lebiChargeDialog.isShowing()
    }

    /**
     * Runs directly on the calling thread, unlike show.
     */
    fun dismiss() {
        lebiChargeDialog.dismiss()
    }

    interface LebiChargeListener {
        fun onCharge()
        fun onCancel()
    }
}
