/*
 * Queues log lines as JSON records and has a background executor send them through
 * AnalyticsLogTransfer every 10 ms, but only once remote logging is enabled. A debug deep link in
 * an activity's "action" extra supplies a token and temporarily allows queuing. onNewIntent then
 * shows an OK/Cancel dialog; accepting asks the server to verify the token, which sets the enable
 * flag and an expiry counted from when the token was caught. Rejecting, a verification that leaves
 * the flag off, or passing the expiry clears both flags and the queue. Threads that are sending
 * mark themselves, so their own logging is dropped instead of queued.
 */
package com.galvivo.analytics.logger

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.provision.VerifyRemoteLogging
import com.galvivo.analytics.AnalyticsLogTransfer
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Resource
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object RemoteLoggerV2 {
    private const val kMessage = "baseData"
    private const val kTag = "logTag"
    private const val kLevel = "logLevel"
    private const val kTime = "logTime"
    private const val kOrder = "logOrder"
    private const val kLaunchOrder = "launchOrder"
    private const val kIsSDKLog = "isSDKLog"

    private var isTemporaryAllowRemoteLogging = false
    private var token: String? = null
    /**
     * Used as a stack: pushStackedLog appends and sendStackedLog takes from the end, so records
     * waiting together go out newest first. Each record still carries its logOrder.
     */
    private val logDeque = mutableListOf<JSONObject>()
    private var tokenCatchTime: Date? = null
    private const val kLaunchOrder_StoreKey = "RemoteLogger_launchOrder"
    private const val preferenceName = "hiveLogging"
    /**
     * Read from preferences in init and stamped on every record. logOrder counts records made in
     * this process, starting at 0.
     */
    private var launchOrder: Long = 0;
    private var logOrder: Long = 0;

    /**
     * Backed by Logger.remoteLogEnable, so Logger sees the same flag.
     */
    internal var isEnableRemoteLogging : Boolean
        get() = Logger.remoteLogEnable
        set(value) { Logger.remoteLogEnable = value }
    /**
     * While null, isActivate skips the expiry check.
     */
    private var expiredDate: Date? = null

    /**
     * Runs on first use of the object. It keeps the stored launch counter for this process and
     * stores the counter plus one for the next launch; with nothing stored, this launch uses 0 and
     * 1 is saved.
     */
    init {
        val store = HiveCoreInitProvider.getInitContext()
        val pref: SharedPreferences = store.getSharedPreferences(preferenceName, 0)
        launchOrder = pref.getLong(kLaunchOrder_StoreKey, 0)
        val edit: SharedPreferences.Editor = pref.edit()
        edit.putLong(kLaunchOrder_StoreKey, launchOrder + 1)
        edit.apply()
        runLogProcess()
    }


    private fun runLogProcess(){
        // A daemon thread, so the poller does not keep the process alive.
        val sendThread = Executors.newSingleThreadScheduledExecutor { r -> Thread(r).apply { isDaemon = true } }
        // First run after 10 ms, then every 10 ms. The emptiness check avoids taking the object
        // lock when there is nothing to send.
        sendThread.scheduleAtFixedRate({
            if(logDeque.isNotEmpty()) {
                sendStackedLog()
            }
        }, 10 , 10, TimeUnit.MILLISECONDS)
    }
    val isActivate: Boolean
        get() {
            // Either the verified flag or the temporary flag from the deep link is enough.
            var activate = if (!isEnableRemoteLogging && !isTemporaryAllowRemoteLogging) false else true
            if(!activate) {
                return activate
            }
            expiredDate?.apply {
                // Once the current GMT time is past the expiry, the queue and both flags are
                // cleared, so later calls stop at the first check.
                if(this.before(Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).time)) {
                    activate = false
                    discardStackedLog()
                }
            }
            return activate
        }

    fun log(level: String, tag: String, msg: String, isSDKLog: Boolean) {
        // Drops logs raised by a thread that is inside sendStackedLog, so sending cannot feed the
        // queue it is draining.
        if(isThreadLock()) return
        if (isActivate) {
            pushStackedLog(makeRemoteLog(level, tag, msg, isSDKLog))
        }
    }

    /**
     * remove() drops one occurrence, so a thread added twice stays blocked until it has ended
     * twice.
     */
    private val logBlockThreadsID = mutableListOf<Long>()

    fun beginRemoteLoggerProcess(){
        logBlockThreadsID.add(Thread.currentThread().id)
    }

    fun endRemoteLoggerProcess(){
        logBlockThreadsID.remove(Thread.currentThread().id)
    }

    private fun isThreadLock(): Boolean{
        return logBlockThreadsID.contains(Thread.currentThread().id)
    }

    private fun makeRemoteLog(level: String, tag: String, message: String, isSDKLog: Boolean): JSONObject {
        // A 5000-character message keeps only its first 4096 characters.
        val msg = if (message.length > 4096) message.substring(0, 4096) else message
        val time: String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
            .format(Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).time)
        val `object` = JSONObject()
        // If a put throws, the partly filled object is still returned, and logOrder is not
        // advanced.
        try {
            `object`.put("category", "hive_client_remote_logging_log")
            `object`.put(kMessage, msg)
            `object`.put(kTag, tag)
            `object`.put(kLevel, level)
            `object`.put(kTime, time)
            `object`.put(kIsSDKLog, if (isSDKLog) 1 else 0)
            `object`.put(kOrder, logOrder)
            `object`.put(kLaunchOrder, launchOrder)
            // Incremented after use, so the first record of a launch carries logOrder 0.
            ++logOrder
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return `object`
    }

    @Synchronized
    fun discardStackedLog() {
        isTemporaryAllowRemoteLogging = false
        isEnableRemoteLogging = false
        logDeque.clear()
    }

    @Synchronized
    private fun sendStackedLog() {
        // Only the enable flag allows sending. Records queued under the temporary flag alone wait
        // until verification enables it.
        if(!isEnableRemoteLogging) return

        // The whole queue drains while the lock is held, so pushStackedLog on other threads waits
        // until the drain ends.
        while (logDeque.isNotEmpty()) {
            beginRemoteLoggerProcess()
            AnalyticsLogTransfer.sendDebugLog(logDeque.last())
            // Removes the same last element that was just sent.
            logDeque.removeAt(logDeque.count() - 1);
            endRemoteLoggerProcess()
        }
    }

    @Synchronized
    private fun pushStackedLog(jsonObj: JSONObject) {
        logDeque.add(jsonObj)
    }

    fun remoteLoggingValidation(activity: Activity) {
        // Without a token from saveTokenFromURI, no dialog is shown and everything is cleared.
        if (token.isNullOrBlank()) {
            // rejected
            discardStackedLog()
            LoggerImpl.w("HiveRemoteLoggerV2's token is empty.")
            return
        }
        showRemoteLogginAgreementAlert(activity)
    }

    private fun remoteLoggingAgreementReject() {
        discardStackedLog()
    }

    private fun remoteLoggingAgreementAccept() {
        // A null or blank token logs an error and returns before any server call.
        val token = token.takeIf { !it.isNullOrBlank() } ?: run {
            LoggerImpl.e("remoteLoggingValidation token is not exist!")
            return
        }

        val account = HiveLifecycle.recentHiveAccount ?: HiveLifecycle.account
        verifyRemoteLogging(account, token) { pack ->
            if(pack.response.isSuccess) {
                try {
                    isEnableRemoteLogging = pack.response.verify
                    // A positive remainMinutes is used as is; zero or negative gives 10. With 30,
                    // expiry is token catch time plus 30 minutes; with -5, plus 10.
                    val activateTime = pack.response.remainMinutes.takeIf { it > kSESSION_TIME_INVALIDED } ?: kSESSION_DEFAULT_MINUTES
                    val c = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US)
                    // Anchored to when the token was caught, not to the response. If no time was
                    // recorded, getTokenCatchTime records now.
                    c.setTime(getTokenCatchTime())
                    c.add(Calendar.MINUTE, activateTime)
                    expiredDate = c.time

                }
                catch (e: Exception)
                {
                    LoggerImpl.e("remoteLoggingValidation parsing boolean exception is occurred!")
                }
            }
            // Also runs when the response is not a success, so the queue is cleared unless the
            // flag is already on.
            if (!isEnableRemoteLogging) {
                discardStackedLog();
            }
        }
    }

    fun verifyRemoteLogging(account: HiveLifecycle.HiveAccount, token:String, callback: (VerifyRemoteLogging)->Unit) {
        val requester = Protocol<VerifyRemoteLogging>()

        // Falls back to the stored "authv4.did" property when the account has no did.
        val did = account.did ?: Property.INSTANCE.getValue("authv4.did")

        try {
            requester.setParam(HiveKeys.KEY_appid, Configuration.appId ?: "")
            requester.setParam(HiveKeys.KEY_token, token)
            requester.setParam(HiveKeys.KEY_did, did)

            // Player id and Authorization header are added only when both vid and accessToken
            // exist.
            if (account.vid != null) {
                account.accessToken?.let { accessToken ->
                    requester.setParam(HiveKeys.KEY_player_id, account.vid)
                    requester.setHeader(HiveKeys.KEY_Authorization, accessToken)
                }
            }

            requester.setParam(HiveKeys.KEY_hive_certification_key, Configuration.hiveCertificationKey)
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] connect Exception: " + e)
        }

        requester.request { verifyRemoteLogging ->
            callback(verifyRemoteLogging)
        }
    }

    fun saveTokenFromURI(strUri: String): Boolean {
        val uri: Uri = Uri.parse(strUri)
        // Matches on host "hive" and path "/debug/remoteloging". A match without a token query
        // parameter sets token to null but still returns true and allows temporary queuing.
        val scheme = uri.host
        val action = uri.path
        val queryNames: Set<String> = uri.queryParameterNames

        if (scheme == "hive" && action == "/debug/remoteloging") {
            val params: MutableMap<String, String?> = HashMap()
            for (name in queryNames) {
                params[name] = uri.getQueryParameter(name)
            }
            token = params["token"]
            isTemporaryAllowRemoteLogging = true
            // Recorded in GMT and later used as the start of the expiry window.
            tokenCatchTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).time
            return true
        }
        return false
    }

    internal fun getTokenCatchTime(): Date {
        // Lazily records the current time on first need, so later calls return the same instant.
        return tokenCatchTime ?: let {
            val tmpTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).time
            tokenCatchTime = tmpTime
            return@let tmpTime
        }
    }

    private fun showRemoteLogginAgreementAlert(activity: Activity) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(Resource.getString("hive_remotelogging_validation_title"))
            .setMessage(Resource.getString("hive_remotelogging_validation_content"))
        builder.setPositiveButton(android.R.string.ok) { _, _ -> remoteLoggingAgreementAccept() }
        builder.setNegativeButton(android.R.string.cancel) { _, _ -> remoteLoggingAgreementReject() }
        // The dialog is built on the calling thread but shown on the UI thread.
        activity.runOnUiThread {
            builder.create().show()
        }
    }

    /**
     * Only stores the token, without validating. The extra is removed so the same intent is not
     * handled again on the next resume.
     */
    fun onResume(activity: Activity) {
        val action = activity.intent?.getStringExtra("action")
        action?.let {
            if(saveTokenFromURI(it)) {
                activity.intent?.removeExtra("action")
            }
        }
    }

    fun onNewIntent(activity: Activity, intent: Intent?) {
        val action = intent?.getStringExtra("action")
        action?.let {
            if(saveTokenFromURI(it)) {
                // Unlike onResume, a matched link here also starts validation and the agreement
                // dialog.
                remoteLoggingValidation(activity)
                intent?.removeExtra("action")
            }
        }
    }

    /**
     * remainMinutes must be above this value, or kSESSION_DEFAULT_MINUTES is used instead.
     */
    internal const val kSESSION_TIME_INVALIDED = 0
    internal const val kSESSION_DEFAULT_MINUTES = 10
}
