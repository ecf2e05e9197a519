package com.galvivo.authv4

import android.app.Activity
import com.prilerex.hiveprotocol.UrlManager

/**
 * The HIVE membership sign-in page, posted the sign-in payload. The page's "hive://login" answer
 * stores the member session (handleHiveScheme) and closes the dialog.
 */
class AuthV4MembershipDialog(activity: Activity, postData: String, listener: AuthV4WebViewDialogListener) :
    AuthV4WebViewDialog(activity, UrlManager.Membership.login, postData, null, null, CloseButtonType.TYPE_NORMAL, listener)
