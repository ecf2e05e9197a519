/*
 * Carries analytics from the game and from the SDK itself to two outputs. Every tracker event goes
 * to AnalyticsProviderAdapter, while every SDK log is built by sendHiveLog as a JSONObject tagged
 * with its category and queued on AnalyticsLogTransfer. initialize has to run first: it starts the
 * providers, loads the logs left in storage and then reports Install, Update or Open. onPause and
 * onResume bracket the queue, saving it and loading it back, and the three limits are plain
 * properties with Java-style accessor functions beside them.
 */
package com.galvivo.analytics

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.galvivo.Configuration
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONException
import org.json.JSONObject
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Passes app events to the tracker providers (AnalyticsProviderAdapter) and sends the game's and
 * the SDK's own ("hive_*") log entries through AnalyticsLogTransfer; starts and stops the
 * concurrent-user heartbeat (AnalyticsCCUSender).
 */
object AnalyticsImpl {
    /**
     * The simple name of this object is "AnalyticsImpl". It also names the Property file that
     * sendInstallOrUpdate reads, so renaming the object would make every device look like a fresh
     * install.
     */
    private val TAG = AnalyticsImpl::class.java.simpleName

    /** Most logs sent in one request. */
    var analyticsSendLimit: Int = 50
        /**
         * The JVM accessors are renamed because their default names, getAnalyticsSendLimit and
         * setAnalyticsSendLimit, would clash with the explicit functions below. Kotlin callers use
         * the property and Java callers use the functions, and both reach the same field. The same
         * holds for the other two limits.
         */
        @JvmName("analyticsSendLimitProperty") get
        @JvmName("analyticsSendLimitProperty") set

    /** Most logs kept waiting; a game log beyond it is dropped. */
    var analyticsQueueLimit: Int = 1000
        @JvmName("analyticsQueueLimitProperty") get
        @JvmName("analyticsQueueLimitProperty") set

    /** Seconds between two sends. */
    var analyticsSendCycleSeconds: Float = 1.0F
        @JvmName("analyticsSendCycleSecondsProperty") get
        @JvmName("analyticsSendCycleSecondsProperty") set

    /**
     * Each of these functions only reads or writes its property. There is no range check, so a
     * zero or negative limit is stored as given.
     */
    fun setAnalyticsSendLimit(value: Int) { analyticsSendLimit = value }
    fun getAnalyticsSendLimit(): Int = analyticsSendLimit
    fun setAnalyticsQueueLimit(value: Int) { analyticsQueueLimit = value }
    fun getAnalyticsQueueLimit(): Int = analyticsQueueLimit
    fun setAnalyticsSendCycleSeconds(value: Float) { analyticsSendCycleSeconds = value }
    fun getAnalyticsSendCycleSeconds(): Float = analyticsSendCycleSeconds

    /** The signed-in user's id as the trackers know him; null signs him out of them. */
    var customUserId: String? = null
        set(value) {
            field = value
            // Every assignment, null included, is forwarded to all providers at once. The field
            // only mirrors the last value set.
            AnalyticsProviderAdapter.setCustomUserId(value)
        }

    /**
     * The order matters: the trackers are started first, then the logs saved before are loaded,
     * and sendInstallOrUpdate comes last because it sends events and a hive_first_open log.
     */
    fun initialize(did: String?, analyticsId: String?) {
        LoggerImpl.d(TAG, "initialize did : $did, analyticsId : $analyticsId")
        AnalyticsProviderAdapter.initializeProviders(did, analyticsId)
        AnalyticsLogTransfer.initialize()
        AnalyticsLogTransfer.loadSavedLog()
        sendInstallOrUpdate()
    }

    fun setTransferReadyState(readyFlag: Boolean) {
        // The flag is passed through unchanged. What a false value holds back is decided inside
        // AnalyticsLogTransfer.
        AnalyticsLogTransfer.setSenderReadyState(readyFlag)
    }

    /**
     * Game logs take this path and SDK logs take sendAnalyticsHiveLog. The Boolean is whatever the
     * transfer returns for the queueing attempt.
     */
    fun sendAnalyticsLog(logData: Map<String, Any>): Boolean = AnalyticsLogTransfer.sendAnalyticsLog(logData)

    fun sendAnalyticsLog(logData: JSONObject): Boolean = AnalyticsLogTransfer.sendAnalyticsLog(logData)

    fun remainAnalyticsLogCount(): Int = AnalyticsLogTransfer.remainLogCount()

    fun setEnableProvider(providerName: String, isEnable: Boolean) {
        AnalyticsProviderAdapter.setEnableProvider(providerName, isEnable)
    }

    fun setAgeGateU13() {
        AnalyticsProviderAdapter.setAgeGateUnder13()
    }

    /**
     * Every enabled tracker gets the event it maps eventName to. Install and Update also send a
     * hive_first_open log.
     */
    fun sendEvent(eventName: String) {
        // Every name reaches the trackers first. Only "Install" and "Update" get past the when
        // below and go on to the hive log. For example, sendEvent("Open") stops after this line.
        AnalyticsProviderAdapter.sendEvents(eventName)

        val installType = when (eventName) {
            AnalyticsDefineEvent.INSTALL.value -> "install"
            AnalyticsDefineEvent.UPDATE.value -> "update"
            else -> return
        }
        // For example, "Update" gives installType "update" in the hive_first_open log.
        sendHiveLog("hive_first_open") {
            // With org.json, putting a null value removes the key. A missing referrer or
            // advertising id therefore drops that field instead of sending null.
            put("referrer", Property.INSTANCE.getValue("auth.referrer"))
            put("adid", Android.getAdvertisingId())
            put("installType", installType)
        }
    }

    fun sendRevenueEvent(analyticsRevenue: AnalyticsRevenue) {
        // Every revenue event goes out under the "Purchase" name. Any item-specific data travels
        // inside analyticsRevenue.
        AnalyticsProviderAdapter.sendRevenueEvents(AnalyticsDefineEvent.PURCHASE.value, analyticsRevenue)
    }

    fun sendReviewClick(buttonType: String) {
        sendHiveLog("hive_review_click") {
            // Lowercasing with Locale.US keeps the result the same on every device, so "OK" always
            // becomes "ok", even under a locale with different casing rules.
            put("buttontype", buttonType.lowercase(Locale.US))
            // "1" means portrait; every other orientation is sent as "2".
            put("orient", if (Configuration.context.resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) "1" else "2")
        }
    }

    fun sendLoginServerSelectLog() {
        // The empty block leaves the log with only its category.
        sendHiveLog("hive_login_server_select_log") {}
    }

    fun sendSessionTimespan(startSec: Long, lengthSec: Long) {
        sendHiveLog("hive_session_timespan") {
            put("session_start", startSec)
            put("session_length", lengthSec)
        }
    }

    fun sendClientEmulatorBaseDataLog(emulator: String, baseData: String) {
        sendHiveLog("hive_client_emulator_base_data_log") {
            put("emulator", emulator)
            put("baseData", baseData)
        }
    }

    fun sendUserEntryFunnelsLogs(funnelsTrack: FunnelsTrack) {
        // SDK steps always carry an empty option tag. For example, SELECT_SERVER sends funnelTrack
        // "select_server" and optionTag "".
        sendUserEntryFunnelsLogs(funnelsTrack.value, "")
    }

    /** One step of the user's way into the game (the SDK's FunnelsTrack steps or the game's own). */
    fun sendUserEntryFunnelsLogs(funnelTrack: String, optionTag: String) {
        sendHiveLog("hive_user_entry_funnels_log") {
            put("funnelTrack", funnelTrack)
            put("optionTag", optionTag)
        }
    }

    /** Starts the concurrent-user heartbeat for a signed-in user. */
    fun activateConCurrentUserLog() {
        val account = HiveLifecycle.getAccount()
        // Either a vid or a uid is enough. Only when both are null or empty does the heartbeat
        // stay off.
        if (account.vid.isNullOrEmpty() && account.uid.isNullOrEmpty()) return
        AnalyticsCCUSender.onStart()
    }

    fun deactivateConcurrentUserLog() {
        // Stopping is not guarded, so it is forwarded even when the heartbeat was never started.
        AnalyticsCCUSender.onStop()
    }

    /** The logs still waiting come back from the file onPause saved them to. */
    fun onResume(activity: Activity) {
        // Logs are loaded before the providers resume. onPause runs in the opposite order, pausing
        // the providers before it saves and clears the queue.
        AnalyticsLogTransfer.loadSavedLog()
        AnalyticsProviderAdapter.onResumed()
    }

    /** The logs still waiting are saved to a file, so they outlive the process. */
    fun onPause(activity: Activity) {
        AnalyticsProviderAdapter.onPaused()
        // After this call the in-memory queue is empty until onResume or initialize loads the file
        // back.
        AnalyticsLogTransfer.saveAndClearLog()
    }

    fun onReferrerReceive(context: Context, intent: Intent) {
        AnalyticsProviderAdapter.onReferrerReceives(context, intent)
    }

    private fun sendHiveLog(category: String, fill: JSONObject.() -> Unit) {
        val data = JSONObject()
        try {
            data.put("category", category)
            // If a put throws, the keys written before it stay in place, and the category is
            // always written first.
            data.fill()
        } catch (e: JSONException) {
            LoggerImpl.w(TAG, "$category : $e")
        }
        // The log is queued even after a JSONException, so a failed fill still sends whatever was
        // written.
        AnalyticsLogTransfer.sendAnalyticsHiveLog(data)
    }

    /**
     * Compares the app version stored in a property file named after this class with the current
     * one. Empty means Install; different means Update. Open is sent on every call, after any
     * Install or Update.
     */
    private fun sendInstallOrUpdate() {
        // This Property is a separate file named by TAG, not the shared Property.INSTANCE.
        val prop = Property(TAG)
        // A null app version becomes "". For example, a previous version "" gives Install, "1.0"
        // against "1.1" gives Update, and "1.1" against "1.1" gives Open.
        val appVersion = Android.getAppVersion() ?: ""
        val prevVersion = prop.getValue("appVer", "")
        val type = when {
            prevVersion.isEmpty() -> AnalyticsDefineEvent.INSTALL
            !TextUtils.equals(prevVersion, appVersion) -> AnalyticsDefineEvent.UPDATE
            else -> AnalyticsDefineEvent.OPEN
        }
        if (type != AnalyticsDefineEvent.OPEN) {
            sendEvent(type.value)

            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
            // The current moment is taken in GMT and formatted to the millisecond with the
            // device's default locale.
            val sentTime = dateFormat.format(Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).time)
            // Written only after the event is sent. If the process ends before writeProperties,
            // the next start sends Install or Update again.
            prop.setValue("appVer", appVersion)
            prop.setValue("recentlySentType", type.value)
            prop.setValue("sentTime", sentTime)
            prop.writeProperties()
        }
        // Open follows on every initialize, so a first start sends Install and then Open, and an
        // upgrade sends Update and then Open.
        sendEvent(AnalyticsDefineEvent.OPEN.value)
    }

    /**
     * Price source, in priority order: price, then amountMicros, then formattedString.
     */
    class AnalyticsRevenue {
        /**
         * All fields are public and mutable. Nothing here checks that currency matches the price.
         */
        var currency: String? = null
        var price: String? = null
        /**
         * Zero counts as unset for priceDouble, so a real zero-micros price falls through to
         * formattedString.
         */
        var amountMicros: Long = 0
        var formattedString: String? = null
        var refId: String? = null
        var pid: String? = null
        var description: String? = null
        var title: String? = null
        /**
         * Defaults to 1 when the caller leaves it unset.
         */
        var itemCount: Int = 1

        /**
         * price is parsed with a US-locale NumberFormat, so "1,234.5" gives
         * 1234.5. If that fails, everything except digits and dots is stripped. With no price,
         * amountMicros 990000 gives 0.99, or formattedString "$1.99" gives 1.99. With all three
         * unset the result is 0.
         */
        val priceDouble: Double
            get() = price?.let {
                try {
                    // NumberFormat.parse reads the longest leading number and ignores trailing
                    // text, so "1.99 USD" gives 1.99. A leading "$" makes it throw. Under the US
                    // locale a comma is a grouping separator, so "1,99" parses as 199.
                    NumberFormat.getInstance(Locale.US).parse(it)!!.toDouble()
                } catch (e: Exception) {
                    // The fallback strips every character except digits and dots. For example,
                    // "$2.50" gives 2.5, while "1.2.3" does not parse and gives 0.0.
                    it.replace(Regex("[^0-9.]"), "").toDoubleOrNull() ?: 0.0
                }
            } ?: when {
                // Any nonzero value is divided by one million, negative values included.
                amountMicros != 0L -> amountMicros / 1000000.0
                formattedString != null -> formattedString!!.replace(Regex("[^0-9.]"), "").toDoubleOrNull() ?: 0.0
                else -> 0.0
            }

        /**
         * formattedString and description are left out of the text.
         */
        override fun toString(): String =
            "AnalyticsRevenue(currency=$currency, price=$price, amountMicros=$amountMicros, refId=$refId, pid=$pid, title=$title, itemCount=$itemCount)"
    }

    /**
     * The values are the event-name keys looked up in each tracker's event map.
     */
    enum class AnalyticsDefineEvent(val value: String) {
        /**
         * These values are compared directly with the names passed to sendEvent, so the casing
         * must match exactly.
         */
        OPEN("Open"),
        LOGIN("Login"),
        INSTALL("Install"),
        UPDATE("Update"),
        PURCHASE("Purchase"),
        TUTORIAL_COMPLETE("TutorialComplete")
    }

    /** The SDK's own steps of the user's way into the game. */
    enum class FunnelsTrack(val value: String) {
        /**
         * These values travel as funnelTrack in hive_user_entry_funnels_log.
         */
        CREATE_ANALYTICS_ID("create_analytics_id"),
        SELECT_SERVER("select_server"),
        LOGIN("login")
    }
}
