/*
 * Handles the broadcast for a locally scheduled notification. It sets the shared init context if
 * needed and removes stored resources for the notice ID. On a background coroutine it then hands a
 * copy of the intent, marked as not remote, to PushConfig. If the returned intent allows it, it
 * records the push type and rebroadcasts inside the app.
 */
package com.galvivo.push.local

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.push.PushConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LocalPushReceiver : BroadcastReceiver() {
    private val TAG = "LocalPushReceiver"

    override fun onReceive(context: Context, intent: Intent) {
        // Reuses an init context that is already set; otherwise it stores the application context
        // so later code shares it.
        val initContext = if (HiveCoreInitProvider.isInitContextInitialized()) {
            HiveCoreInitProvider.initContext
        } else {
            context.applicationContext.also { HiveCoreInitProvider.initContext = it }
        }

        LoggerImpl.i(TAG, "Local RECEIVE Receive")
        intent.extras?.getString("noticeID")?.let {
            PushResourceHandler.remove(initContext, it)
        }

        CoroutineScope(Dispatchers.Default).launch {
            // Cloning adds the extra to a copy, leaving the delivered intent unchanged.
            val modifiedIntent = (intent.clone() as Intent?)?.apply {
                putExtra("isRemotePush", false)
            }
            val receivedIntent = PushConfig.setReceiveData(initContext, modifiedIntent) ?: run {
                LoggerImpl.w(TAG, "Push intent is null")
                return@launch
            }

            // A missing extra defaults to true, so only an explicit false stops processing here.
            if (!receivedIntent.getBooleanExtra("isLocalPushOperation", true)) return@launch
            LoggerImpl.i(TAG, "setPushType")
            PushConfig.setPushType(initContext, receivedIntent)
            receivedIntent.getStringExtra("broadcastAction")?.takeIf { it.isNotBlank() }?.let { action ->
                LoggerImpl.i(TAG, "start broadcasting")
                Intent(action).apply {
                    // setPackage limits delivery of the rebroadcast to this app's own receivers.
                    setPackage(initContext.packageName)
                    putExtras(receivedIntent)
                    LoggerImpl.i(TAG, "context.getPackageName() : " + initContext.packageName)
                }.let(initContext::sendBroadcast)
            }

        }
    }
}
