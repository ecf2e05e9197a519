package com.galvivo.push

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl

/**
 * Target of a push notification's click: reports the opening of a remote push, records the push as
 * received, then brings up the app's launcher activity with the push's extras.
 */
class NotificationMessage : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras become an empty Bundle, so the lookups below return null or false.
        val extras = intent?.extras ?: Bundle()
        LoggerImpl.i(Push.TAG, "[NotificationMessage] noticeID : ${extras.getString("noticeID")}")

        if (extras.getBoolean("isRemotePush")) {
            // The report runs asynchronously and a failure is only logged; starting the app does
            // not wait for it.
            PushNetwork.opens(extras) { opens ->
                if (!opens.response.isSuccess) {
                    LoggerImpl.w(Push.TAG, "[NotificationMessage] <PushNetwork.opens> failed : ${opens.response.reason}")
                }
            }
        }
        PushConfig.saveReceivedPush(this, extras)

        val className = extras.getString("className")
        // Falls back to the package's launch intent when no class is given; that may be null, and
        // then nothing is started.
        val launch = if (className.isNullOrEmpty()) packageManager.getLaunchIntentForPackage(packageName)
            else Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(this, className)
        launch?.let {
            it.putExtras(extras)
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // A failed start is only logged.
            try {
                startActivity(it)
            } catch (e: Exception) {
                LoggerImpl.w(Push.TAG, "[NotificationMessage] start app failed : $e")
            }
        }
        // Finishes on every path, so this activity never stays on screen.
        finish()
    }
}
