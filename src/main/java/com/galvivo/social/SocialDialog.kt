package com.galvivo.social

import android.app.Activity
import android.webkit.WebView
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.base.Property
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Scheme
import com.galvivo.ui.common.HiveUi
import com.galvivo.ui.common.model.HiveFullscreenViewData
import com.galvivo.ui.common.model.OnClosedListener
import com.prilerex.hiveprotocol.UrlManager

/**
 * Shows one Hive social web page full screen; the listener hears once: when the page's login link
 * signs the Hive account in, else when the user closes it, with what [closedAnswer] gives.
 */
class SocialDialog(private val url: String, private val postData: String, private val listener: SocialHive.ShowHiveDialogListener,
                   private val closedAnswer: () -> ResultAPI = { ResultAPI() }) {

    fun show() {
        HiveUi(HiveActivity.getRecentActivity(), HiveFullscreenViewData(url, postData, object : HiveWebViewClient() {
            // hive://login?uid=...&sessionkey=...: the session the Hive account's callers read.
            override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
                if (scheme.scheme != "hive" || scheme.host != "login") return false
                // A missing uid or sessionkey parameter is stored as null.
                Property.INSTANCE.setValue(SocialKeys.UID, scheme.parameter["uid"])
                Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, scheme.parameter["sessionkey"])
                // Written before the page is finished and the listener runs, so the listener
                // already sees the new session.
                Property.INSTANCE.writeProperties()
                (view.context as Activity).finish()
                listener.onShowHiveDialog(ResultAPI())
                return true
            }
        }, null))
            .addOnClosedListener(object : OnClosedListener {
                override fun onClosed() {
                    // closedAnswer is evaluated only on close, so the logout page clears the
                    // stored session when it closes.
                    listener.onShowHiveDialog(closedAnswer())
                }
            }).show()
    }

    companion object {
        /** error_code of a social hub answer that succeeded. */
        const val HUB_E_SUCCESS = 0

        /** The Hive account's login page; closed without signing in, it answers the user's cancel. */
        fun loginHive(listener: SocialHive.ShowHiveDialogListener) = SocialDialog(UrlManager.SocialWeb.login, "", listener) {
            ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthHIVESocialLoginCancelled, "Hive login page closed")
        }

        /** The Hive account's logout page, which ends the web session and the stored one. */
        fun logoutHive(listener: SocialHive.ShowHiveDialogListener) = SocialDialog(UrlManager.SocialWeb.logout, "", listener) {
            // Cleared whatever the logout page did, as soon as it is closed.
            Property.INSTANCE.removeValue(SocialKeys.UID)
            Property.INSTANCE.removeValue(SocialKeys.UID_SESSION_TOKEN)
            Property.INSTANCE.writeProperties()
            ResultAPI()
        }
    }
}
