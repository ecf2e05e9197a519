/*
 * Wires Amazon Device Messaging into the shared remote-push base and its activity lifecycle.
 * Construction checks whether the Amazon messaging class exists, and initialize then registers the
 * device when no registration id is stored. The initializedPush flag gates all Amazon work in the
 * lifecycle handlers, so nothing happens there until initialize succeeds. Background state and
 * missed-message data are shared with ADMMessageHandler through its fields.
 */
package com.galvivo.push.adm

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.push.BaseRemotePush
import com.galvivo.push.PushImpl
import com.galvivo.standalone.HiveLifecycle

class ADM(context: Context, remotePushType: PushImpl.RemotePushType) : BaseRemotePush(context, remotePushType) {

    init {
        // When the class is absent, initialize skips all Amazon setup.
        enablePush = checkForAvailability("com.amazon.device.messaging.ADM")
        packageName = "com.amazon.device.messaging.ADM"
    }

    override fun initialize(
        userSenderIDs: Array<String>?,
        cachedAccount: HiveLifecycle.HiveAccount?
    ) {
        super.initialize(userSenderIDs, cachedAccount)
        if (enablePush) {
            try {
                LoggerImpl.d(Push.TAG, "AmazonPush initialize;")
                val adm = com.amazon.device.messaging.ADM(context)
                // When the device is unsupported, initializedPush stays false, so the lifecycle
                // handlers only call their super methods.
                if (adm.isSupported) {
                    val amazonRegKey = adm.registrationId
                    // Registration starts only when no id is stored yet; either way push is set
                    // up, so the lifecycle handlers below run.
                    if (amazonRegKey == null) {
                        LoggerImpl.d(Push.TAG, "AmazonPush adm startRegister")
                        adm.startRegister()
                    }
                    initializedPush = true
                }
            } catch (ex: Exception) {
                // A failure while creating the client or registering clears both flags, so later
                // lifecycle calls skip their Amazon work.
                enablePush = false
                initializedPush = false
                LoggerImpl.d(Push.TAG, "AmazonPush initialize exception : $ex")
            }
        }
    }

    override fun onResume(activity: Activity) {
        super.onResume(activity)
        if (initializedPush) {
            LoggerImpl.d(Push.TAG, "AmazonPush onResume;")
            val numMessages = ADMMessageHandler.numberOfMissedMessages
            // Foreground is flagged for the handler whether or not any messages were missed.
            ADMMessageHandler.inBackground = false
            if (numMessages > 0) {
                val str = ADMMessageHandler.mostRecentMissedMessage
                LoggerImpl.i(Push.TAG, "savedMsg : $str")
                val mNotificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // The notification is cancelled by the small-icon drawable's resource id, used
                // here as the notification id.
                mNotificationManager.cancel(
                    context.resources.getIdentifier(
                        "ic_c2s_notification_small_icon",
                        "drawable",
                        context.packageName
                    )
                )
            }
        }
    }

    override fun onPause(activity: Activity) {
        if (initializedPush) {
            LoggerImpl.d(Push.TAG, "AmazonPush onPause;")
            //set the flag that we are running in the background;
            ADMMessageHandler.inBackground = true
        }
        // The background flag is set before super runs, while onResume calls super first.
        super.onPause(activity)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (initializedPush) {
            LoggerImpl.d(Push.TAG, "AmazonPush disablePush;")
            // The flag is cleared before unregistering, so a repeated onDestroy does not
            // unregister again.
            initializedPush = false
            com.amazon.device.messaging.ADM(context).startUnregister()
        }
    }

}
