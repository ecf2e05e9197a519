package com.galvivo.social

import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.common.HiveUi
import com.galvivo.ui.common.model.HiveFullscreenViewData
import com.galvivo.ui.common.model.OnClosedListener
import com.prilerex.hiveprotocol.UrlManager

/**
 * Shows one Hive social web page full screen; the listener hears once, when the user closes it.
 */
class SocialDialog(private val url: String, private val postData: String, private val listener: SocialHive.ShowHiveDialogListener) {

    fun show() {
        HiveUi(HiveActivity.getRecentActivity(), HiveFullscreenViewData(url, postData, HiveWebViewClient(), null))
            .addOnClosedListener(object : OnClosedListener {
                override fun onClosed() {
                    listener.onShowHiveDialog(ResultAPI())
                }
            }).show()
    }

    companion object {
        /** error_code of a social hub answer that succeeded. */
        const val HUB_E_SUCCESS = 0

        /** The Hive account's login page. */
        fun loginHive(listener: SocialHive.ShowHiveDialogListener) = SocialDialog(UrlManager.SocialWeb.login, "", listener)

        /** The Hive account's logout page, which ends the web session. */
        fun logoutHive(listener: SocialHive.ShowHiveDialogListener) = SocialDialog(UrlManager.SocialWeb.logout, "", listener)
    }
}
