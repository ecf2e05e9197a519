package com.galvivo.push.local.provider

import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.push.local.LocalMessaging

/**
 * Local push on the device's alarm manager (LocalMessaging). Building the instance touches
 * LocalMessaging, which re-arms the local pushes stored before.
 */
class LocalPushProviderAdapter private constructor(private val messaging: LocalMessaging) {

    fun initialize() {
        LoggerImpl.i(Push.TAG, "[LocalPushProviderAdapter] initialize")
    }

    fun registerLocalPush(localPush: Push.LocalPush, listener: Push.LocalPushListener?) {
        messaging.registerLocalpush(localPush)
        // The listener gets a plain ResultAPI() once registerLocalpush returns; no failure path is
        // reported to it.
        listener?.onRegisterLocalPush(ResultAPI(), localPush)
    }

    fun unregisterLocalPush(noticeID: Int) {
        messaging.unRegisterLocalpush(noticeID)
    }

    fun unregisterLocalPushes(noticeIDs: ArrayList<Int?>?) {
        // Null IDs are dropped; a null list is passed on as null.
        messaging.unregisterLocalPushes(noticeIDs?.filterNotNullTo(ArrayList()))
    }

    fun unregisterAllLocalPush() {
        messaging.unRegisterAllLocalPush()
    }

    companion object {
        /**
         * One instance, built on the first getInstance call.
         */
        private val adapter by lazy { LocalPushProviderAdapter(LocalMessaging) }

        fun getInstance(): LocalPushProviderAdapter = adapter
    }
}
