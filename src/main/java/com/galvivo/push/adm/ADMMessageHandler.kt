/*
 * Receives ADM callbacks: turns an incoming message into a shown push through PushConfig, keeps
 * the registration ID in Property, and counts messages that arrive while the app is in the
 * background. onMessage copies the message, marks it remote with an offset notice ID, runs
 * setReceiveDataNew then setReceiveData, and only then setPushType and the optional broadcast.
 */
package com.galvivo.push.adm

import android.content.Intent
import com.amazon.device.messaging.ADMMessageHandlerBase
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.push.PushConfig
import com.galvivo.push.PushImpl
import com.galvivo.push.PushKeys

/**
 * Told by ADMReceiver of the device's ADM registration and of incoming messages; a message is
 * shown the way MessagingService shows an FCM one.
 */
class ADMMessageHandler : ADMMessageHandlerBase(ADMMessageHandler::class.java.name) {

    override fun onMessage(intent: Intent) {
        // The init context may be unset when the process starts for this message, so the service's
        // application context is used.
        if (!HiveCoreInitProvider.isInitContextInitialized()) {
            HiveCoreInitProvider.initContext = applicationContext
        }
        val context = HiveCoreInitProvider.initContext
        LoggerImpl.d(Push.TAG, "[ADMMessageHandler] onMessage : ${intent.extras}")

        val message = Intent().putExtras(intent)
        message.putExtra("isRemotePush", true)
        // Same notice ID offset as MessagingService: a missing or non-numeric one gives 1100001.
        message.putExtra("noticeID", (intent.getStringExtra("noticeID")?.toIntOrNull() ?: 100001) + 1000000)

        // A null result means push is switched off, and the message is dropped without being
        // counted.
        val received = PushConfig.setReceiveData(context, PushConfig.setReceiveDataNew(context, message)) ?: return
        // Counting happens before the running-state check, so a counted message may still not be
        // shown.
        if (inBackground) {
            numberOfMissedMessages += 1
            mostRecentMissedMessage = received.getStringExtra("msg")
        }
        // Stops here when the app is in front, the screen unlocked and remote pushes are switched
        // off while running.
        if (!received.getBooleanExtra("isRemotePushOperation", true)) return

        PushConfig.setPushType(context, received)
        val action = received.getStringExtra("broadcastAction")
        if (!action.isNullOrBlank()) {
            // The broadcast is limited to this package and carries all prepared extras.
            context.sendBroadcast(Intent(action).setPackage(context.packageName).putExtras(received))
        }
    }

    override fun onRegistered(registrationId: String) {
        LoggerImpl.i(Push.TAG, "[ADMMessageHandler] onRegistered : $registrationId")
        Property.INSTANCE.setValue(PushKeys.REGID_AMAZON, registrationId)
        Property.INSTANCE.writeProperties()
        // Every registered ADM remote push sends the new token again.
        PushImpl.remotePushList.filter { it.remotePushType == PushImpl.RemotePushType.ADM }.forEach {
            it.registerToken(null, "initialize")
        }
    }

    override fun onUnregistered(registrationId: String) {
        LoggerImpl.i(Push.TAG, "[ADMMessageHandler] onUnregistered : $registrationId")
        Property.INSTANCE.removeValue(PushKeys.REGID_AMAZON)
        Property.INSTANCE.writeProperties()
    }

    override fun onRegistrationError(errorId: String) {
        LoggerImpl.w(Push.TAG, "[ADMMessageHandler] onRegistrationError : $errorId")
    }

    companion object {
        /** Set while the app is in the background (ADM.onPause); the count starts again each time. */
        var inBackground: Boolean = false
            set(value) {
                // Entering the background resets the count; leaving it keeps both the count and
                // the last message.
                if (value) numberOfMissedMessages = 0
                field = value
            }

        /** Messages received while in the background. */
        var numberOfMissedMessages: Int = 0

        var mostRecentMissedMessage: String? = null
    }
}
