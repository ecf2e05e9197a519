/*
 * Base class for a remote push provider that registers the device's push token with the server on
 * login and logout. Registration is skipped under the under-13 age gate. When a registration does
 * not succeed, isRequireSendToken is set so that onStart retries it. Subclasses override the
 * lifecycle hooks, and the companion map holds providers registered from outside.
 */
package com.galvivo.push

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.prilerex.hiveprotocol.pushv4.Tokens
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.standalone.HiveLifecycle
import java.util.HashMap

abstract class BaseRemotePush protected constructor(val context: Context, val remotePushType: PushImpl.RemotePushType) {

    /**
     * Set by initialize and cleared by onLogin and onLogout before they register, so those
     * registrations pass null as the account.
     */
    private var cachedAccount: HiveLifecycle.HiveAccount? = null

    var packageName: String? = null

    var enablePush: Boolean = true

    var initializedPush: Boolean = false

    var baseRemotePushContext: Context = context

    /**
     * True while the last registration was not sent or its response did not succeed; onStart
     * checks it to retry.
     */
    var isRequireSendToken: Boolean = false

    open fun initialize(userSenderIDs: Array<String>?, cachedAccount: HiveLifecycle.HiveAccount?) {
        this.cachedAccount = cachedAccount
    }

    open fun onLogin() {
        cachedAccount = null
        registerToken(null, "login")
    }

    open fun onLogout() {
        cachedAccount = null
        registerToken(null, "logout")
    }

    fun registerToken(remotePush: Push.RemotePush?, logMessage: String) {
        LoggerImpl.dL(Push.TAG, """
            [PushImpl::registerToken]
            remotePush     : $remotePush
            remotePushType : $remotePushType
            logMessage     : $logMessage
            
        """.trimIndent())
        // Captures the caller's method name now, so the asynchronous callback can log which API
        // started the request.
        val fApiName = LoggerImpl.getCallMethodName(2)
        // Returns without touching isRequireSendToken, so an age-gated device never triggers a
        // retry on start.
        if (ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
            LoggerImpl.i(Push.TAG, "[registerToken] Push can't use because of age gate under 13 rule.")
            return
        }
        // Set first from the negated return of PushNetwork.tokens, then again by the callback from
        // whether the response succeeded.
        isRequireSendToken = !PushNetwork.tokens(cachedAccount, remotePush, remotePushType, logMessage) { tokens: Tokens ->
            isRequireSendToken = !tokens.response.isSuccess
            LoggerImpl.apiCallbackLog(Push.TAG, fApiName, tokens.response.result.toString())
        }
    }

    open fun onStart(activity: Activity) {
        // Retry a token registration that previously failed
        if (isRequireSendToken) {
            registerToken(null, "resume")
        }
    }

    /**
     * Tests whether a class can be loaded by name; any Exception, such as ClassNotFoundException,
     * yields false.
     */
    protected fun checkForAvailability(className: String): Boolean {
        return try {
            LoggerImpl.d(Push.TAG, "checkIfServiceAvailable of <$className>")
            Class.forName(className)
            Log.d("Push", "checkIfServiceAvailable true : $className")
            true
        } catch (e: Exception) {
            LoggerImpl.d(Push.TAG, "checkIfServiceAvailable return false")
            Log.d("Push", "checkIfServiceAvailable false : $className")
            false
        }
    }

    open fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}

    open fun onDestroy() {}

    open fun onNewIntent(activity: Activity, intent: Intent?) {}

    open fun onPause(activity: Activity) {}

    open fun onResume(activity: Activity) {}

    open fun onStop(activity: Activity) {}

    companion object {

        /**
         * Holds one provider per push type; a later registration replaces the earlier one.
         */
        private var externalBaseRemotePushMap: HashMap<PushImpl.RemotePushType, BaseRemotePush?> = HashMap()

        fun getInstance(remotePushType: PushImpl.RemotePushType): BaseRemotePush? {
            return when (remotePushType) {
                // Only FCM and FA2U are looked up; every other type returns null even when a
                // provider was stored for it.
                PushImpl.RemotePushType.FCM, PushImpl.RemotePushType.FA2U -> externalBaseRemotePushMap[remotePushType]
                else -> null
            }
        }

        fun setExtensionRemotePush(remotePushType: PushImpl.RemotePushType, remotePush: BaseRemotePush) {
            externalBaseRemotePushMap[remotePushType] = remotePush
        }
    }

}
