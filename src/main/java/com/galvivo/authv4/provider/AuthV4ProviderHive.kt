/*
 * Handles login and logout for the Hive account type. Login builds a JSON payload from app, device
 * and stored session values. It then opens a membership web dialog inside a hosted UI activity and
 * reports the outcome from what the Property store holds once the dialog finishes. Login, logout
 * and profile all share the stored HIVE_UID, HIVE_SESSION and HIVE_MEMBER_SESSION keys, and logout
 * blanks these three keys. Results reach listeners through toMainThread or the main-thread
 * handler, and friend lists are answered with NOT_SUPPORTED.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.authv4.AuthV4MembershipDialog
import com.galvivo.authv4.AuthV4WebViewDialog
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

/**
 * A single shared instance, so isLogIn and myProviderInfo.providerUserId are the same for every
 * caller.
 */
object AuthV4ProviderHive : AuthV4ProviderAdapter(AuthV4.ProviderType.HIVE) {

    // The token is always read from the stored Hive session; a value set here is kept but never read.
    override var userToken: String? = null
        get() = Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)

    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        // not use bRemoveProviderAlso
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider HIVE] logout")
        // Blanking all three keys means the next login sends "init" as the member value.
        Property.INSTANCE.setValue(AuthV4Keys.HIVE_UID, "")
        Property.INSTANCE.setValue(AuthV4Keys.HIVE_SESSION, "")
        Property.INSTANCE.setValue(AuthV4Keys.HIVE_MEMBER_SESSION, "")
        // Persists the blanked keys so the logout also holds after the stored properties are
        // loaded again.
        Property.INSTANCE.writeProperties()
        myProviderInfo.providerUserId = ""
        isLogIn = false

        // The listener gets an empty ResultAPI, meaning success, and it is posted so that it runs
        // after this method returns.
        mainThreadHandler.post {
            LoggerImpl.d(AuthV4.TAG, "[Provider HIVE] logout success.")
            toMainThread(ResultAPI(), listener)
        }
    }

    override fun getProfile() {
        getProfile(null)
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.i(AuthV4.TAG, "[Provider $idpType] getProfile.")

        // Missing stored values become empty strings before the base class handles the listener.
        userProfileImage = Property.INSTANCE.getValue(AuthV4Keys.HIVE_PROFILE_IMG) ?: ""
        userName = Property.INSTANCE.getValue(AuthV4Keys.HIVE_PROFILE_NAME) ?: ""

        super.getProfile(listener)
    }

    override fun isProvisionalKey(): Boolean {
        return true
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        val domain = "[getFriends]"
        val msg = "$domain Hive is not supported provider."
        LoggerImpl.w(AuthV4.TAG, msg)

        // The failure is already known, but it is still posted so the listener always runs later
        // on the main thread, with a null friend list.
        mainThreadHandler.post {
            listener.onProviderFriendsListener(
                ResultAPI(
                    ResultAPI.NOT_SUPPORTED,
                    ResultAPI.Code.AuthV4ProviderNotSupportGetFriends,
                    msg
                ), null
            )
        }
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider HIVE] Login")

        val playerInfo = AuthV4Impl.playerInfo
        // A null or blank stored value becomes "init", for example right after logout sets it to
        // "". The let always yields a non-null string, so the !! cannot throw.
        val memberSession = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION).let {
            if (it.isNullOrBlank()) "init" else it
        }!!
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val loginInfo = JSONObject().putCI()

        try {
            loginInfo.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            loginInfo.put(HiveKeys.KEY_did, did)
            loginInfo.put(HiveKeys.KEY_sdk_version, "4.16.0.4")
            loginInfo.put(HiveKeys.KEY_os_version, Android.OSVersion)
            loginInfo.put(HiveKeys.KEY_os_api_level, Android.OSVersionCode.toString())
            loginInfo.put(HiveKeys.KEY_os, Platform.platform)
            loginInfo.put(HiveKeys.KEY_device_model, Android.deviceModel)
            loginInfo.put(HiveKeys.KEY_country, Android.getCountry())
            loginInfo.put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            // With no player, the key is still sent, holding an explicit JSON null.
            loginInfo.put(HiveKeys.KEY_player_id, playerInfo?.playerId ?: JSONObject.NULL)
            loginInfo.put(HiveKeys.KEY_member, memberSession)

            // The member session is masked so that it does not end up in the log.
            val logInfo = JSONObject(loginInfo.toString())
            logInfo.put(HiveKeys.KEY_member, "****")
            val log = "[Provider HIVE] Login, post data. \n\n${logInfo.toString(4)}\n\n"
            LoggerImpl.d(AuthV4.TAG, log)
        } catch (e: java.lang.Exception) {
            val log = "[Provider HIVE] Login, invalid post data. $e"
            LoggerImpl.w(AuthV4.TAG, log)

            // Any failure while building the payload ends the login here, before any activity or
            // dialog is launched.
            toMainThread(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4HIVEInvalidParam, log), listener)
            return
        }

        // Serialized once here and captured by the lifecycle callback below.
        val payload = loginInfo.toString()
        val intent = Intent()
        // The dialog needs a live Activity, so it is created in the hosted activity's onCreate
        // rather than here.
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, object : OnActivityLifecycle() {
            // The onResume, onPause and onDestroy callbacks all assume onCreate has already
            // assigned this field.
            lateinit var dialog: AuthV4MembershipDialog

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                dialog = AuthV4MembershipDialog(
                    activity,
                    payload,
                    object : AuthV4WebViewDialog.AuthV4WebViewDialogListener {

                        override fun onWebViewFinish(scheme: String?) {
                            val uid = Property.INSTANCE.getValue(AuthV4Keys.HIVE_UID)
                            val session = Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)
                            val memberSession = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)
                            val result = when {
                                // Success needs all three values to be non-blank after the dialog
                                // finishes. If any one is null or blank, for example when the
                                // dialog closes without completing, the result is CANCELED.
                                uid.isNullOrBlank() || session.isNullOrBlank() || memberSession.isNullOrBlank() -> {
                                    ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4HIVECancel, "Canceled.")
                                }
                                else -> {
                                    // The user id and logged-in flag are set only on success, so a
                                    // cancel leaves any earlier state as it was.
                                    myProviderInfo.providerUserId = uid
                                    isLogIn = true
                                    ResultAPI()
                                }
                            }
                            toMainThread(result, listener)

                            // Closes the host activity once the result has been handed off.
                            activity.finish()
                        }

                        // A web view load error is reported as NETWORK, and the host activity is
                        // closed.
                        override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
                            val errorMessage =
                                "[selectLogin] webView Error : errorCode : $errorCode decsription : $description failingURL : $failingUrl"
                            LoggerImpl.d(AuthV4.TAG, errorMessage)

                            toMainThread(
                                ResultAPI(
                                    ResultAPI.NETWORK,
                                    ResultAPI.Code.AuthV4HIVEResponseError,
                                    errorMessage
                                ), listener
                            )

                            activity.finish()
                        }
                    })
                dialog.show()
            }

            override fun onResume(activity: Activity) {
                super.onResume(activity)
                this.dialog.onResume()
            }

            override fun onPause(activity: Activity) {
                // The dialog is paused before the activity's own pause, which is the reverse of
                // the order used in onResume.
                this.dialog.onPause()

                super.onPause(activity)
            }

            override fun onDestroy(activity: Activity) {
                // The dialog is dismissed only when isCalledFinish is false.
                if (!isCalledFinish) {
                    this.dialog.dismiss()
                }

                super.onDestroy(activity)
            }
        })
    }
}
