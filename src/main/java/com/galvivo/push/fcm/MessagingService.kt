/*
 * Handles incoming FCM messages. Each data payload entry is copied into Intent extras, and a few
 * fields are changed to integers. PushConfig stores the result and returns a message, which can
 * end processing, set the push type and trigger a broadcast inside this app's package. The
 * notification payload is only logged.
 */
package com.galvivo.push.fcm

import android.content.Intent

import com.prilerex.hivecore.HiveCoreInitProvider
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.push.PushConfig

class MessagingService: FirebaseMessagingService()  {
    private val TAG = "FirebaseMsgService"

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // A message with this key is dropped entirely, before either payload is looked at.
        if(remoteMessage.data.containsKey("af-uinstall-tracking")) return

        // If the provider's context is not set yet, the service's base context is used here and
        // its application context is stored for other code.
        val context = if (HiveCoreInitProvider.isInitContextInitialized()) {
            HiveCoreInitProvider.initContext
        } else {
            baseContext.also {
                HiveCoreInitProvider.initContext = it.applicationContext
            }
        }

        LoggerImpl.d(TAG, "From: " + remoteMessage.from)

        // Check if message contains a data payload.
        val data = remoteMessage.data
        if (data.isNotEmpty()) {
            LoggerImpl.d(TAG, "Message data payload: $data")
            val intent = Intent()
            // Every value is copied as a String extra under its own key.
            for ( key in data.keys) {
                LoggerImpl.i(TAG, "$key = ${data[key]}")
                intent.putExtra(key, data[key])
            }

            try {
                // Both fields share one try block: a non-numeric buckettype throws
                // NumberFormatException before bucketsize is converted, so both stay Strings.
                intent.getStringExtra("buckettype")?.let {
                    intent.putExtra("buckettype", it.toInt())
                }
                intent.getStringExtra("bucketsize")?.let {
                    intent.putExtra("bucketsize", it.toInt())
                }
            } catch (ignore: Exception) {}

            intent.putExtra("isRemotePush", true)

            // The default applies when noticeID is missing (the !! throws) or not numeric;
            // otherwise 1000000 is added, so "5" becomes 1000005.
            var noticeID = 1100001
            try {
                noticeID = intent.getStringExtra("noticeID")?.toInt()!! + 1000000
            } catch (ignore: Exception) { }

            // This replaces the String noticeID extra with an Int.
            intent.putExtra("noticeID", noticeID)
            // The uri returned by setReceiveDataNew is what setReceiveData reads back; a null
            // message stops processing.
            val uri = PushConfig.setReceiveDataNew(context, intent)
            val message = PushConfig.setReceiveData(context, uri)
            if (message == null) return
            // A missing flag counts as true; only an explicit false skips setPushType and the
            // broadcast.
            if (!message.getBooleanExtra("isRemotePushOperation", true)) {
                return
            }

            LoggerImpl.i(TAG, "setPushType")
            PushConfig.setPushType(context, message)
            val action = message.getStringExtra("broadcastAction")
            if (!action.isNullOrBlank()) {
                LoggerImpl.i(TAG, "start broadcasting : $action")
                // The broadcast is limited to this app's package, carries every extra of the
                // message, and is sent only when broadcastAction is not blank.
                val broadcastIntent = Intent(action)
                broadcastIntent.setPackage(context.packageName)
                broadcastIntent.putExtras(message)
                LoggerImpl.i(TAG, "context.getPackageName() : " + context.packageName)
                context.sendBroadcast(broadcastIntent)
            }
        }

        // Check if message contains a notification payload.
        val notification = remoteMessage.notification
        if (notification != null) {
            LoggerImpl.d(TAG, "Message Notification Body: " + notification.body)
        }
    }
}
