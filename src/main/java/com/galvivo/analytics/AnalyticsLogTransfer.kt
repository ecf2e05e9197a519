/*
 * Stamps outgoing log JSON with common fields and queues it on one of two senders:
 * analyticsSender, built from AnalyticsImpl's limits, and debugLogSender, built from the fixed
 * debug constants. Every send path runs addLogBody on the caller's object before handing it to the
 * chosen sender's logPersister. Ordinary analytics logs pass a capacity check and go through
 * pushBackLogs, while hive and debug logs skip the check and go through pushFrontLogs. The
 * remaining methods expose the analytics persister's count, save the queue to a file or load it
 * back, and set both senders' readiness together.
 */
package com.galvivo.analytics

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.HiveTime
import com.prilerex.hivecore.put
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

@Suppress("unused")
object AnalyticsLogTransfer {
  /**
   * Empty body: calling it only forces this object to load, which constructs both senders.
   */
  fun initialize() {

  }

  // --------------------------------------------------------------------------------------------------------------
  // common variable
  // --------------------------------------------------------------------------------------------------------------
  private const val DEBUG_MAX_SEND_LOG_COUNT = 1000
  private const val DEBUG_MAX_SAVE_COUNT = 10000
  private const val DEBUG_DEFAULT_TIMER_SECONDS = 1.0F

  // --------------------------------------------------------------------------------------------------------------
  // internal variable
  // --------------------------------------------------------------------------------------------------------------
  internal val analyticsSender = AnalyticsLogSender(
    "/hive_analytics/",
    AnalyticsImpl.analyticsSendLimit,
    AnalyticsImpl.analyticsQueueLimit,
    AnalyticsImpl.analyticsSendCycleSeconds,
    false
  )
  /**
   * Differs from analyticsSender in its path, in the fixed debug constants and in passing true as
   * the last argument.
   */
  internal val debugLogSender = AnalyticsLogSender(
    "/hive_log/",
    DEBUG_MAX_SEND_LOG_COUNT,
    DEBUG_MAX_SAVE_COUNT,
    DEBUG_DEFAULT_TIMER_SECONDS,
    true
  )

  // --------------------------------------------------------------------------------------------------------------
  // internal method
  // --------------------------------------------------------------------------------------------------------------
  @Suppress("unused")
  private fun addLogBody(loggingData: JSONObject) {
    // Only JSONException is caught; when one occurs, fields already put stay in loggingData and
    // the later ones are skipped.
    try {
      // dateTime
      val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
      // sdf is not given this GMT zone, so it formats in the default time zone; the calendar only
      // supplies the current instant.
      val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US)
      // Hive time is used when its base time is set, otherwise the device clock, so dateTime and
      // device_dateTime match in the latter case.
      val date = if (HiveTime.isSetBaseTime)
        HiveTime.getHiveTime()
      else
        calendar.time
      put(loggingData, HiveKeys.KEY_dateTime, sdf.format(date))

      // device-dateTime (client local dateTime)
      put(loggingData, HiveKeys.KEY_device_dateTime, sdf.format(calendar.time))

      // Timezone ex)GMT+09:00
      val st = SimpleDateFormat("Z", Locale.US).format(date)
      // The Z pattern yields a sign plus four digits, so "+0900" splits into "+09" and "00".
      val sub1 = st.substring(0, 3)
      val sub2 = st.substring(3, 5)
      put(loggingData, HiveKeys.KEY_timezone, "GMT$sub1:$sub2")

      // hasTime
      put(loggingData, HiveKeys.KEY_is_hive_time, HiveTime.isSetBaseTime)

      // logging_guid
      val hyper =
        UUID.randomUUID().toString().replace("-", "")
      loggingData.put(HiveKeys.KEY_guid.value, hyper)        // 32 hex characters

      // vid
      val hiveAccount = HiveLifecycle.getAccount()
      val vid: String = hiveAccount.vid ?: ""
      val vidType: String? = hiveAccount.vidType
      var uid: String = hiveAccount.uid ?: ""
      var did: String = hiveAccount.did ?: ""

      // did falls back to the auth.did property, then to authv4.did; isBlank treats empty and
      // whitespace-only values alike, and a value still missing ends as an empty string.
      if (did.isBlank()) {
        did = Property.INSTANCE.getValue("auth.did") ?: ""
      }

      if (did.isBlank()) {
        did = Property.INSTANCE.getValue("authv4.did") ?: ""
      }

      put(loggingData, HiveKeys.KEY_vid, vid)
      put(loggingData, HiveKeys.KEY_vid_type, vidType)
      put(loggingData, HiveKeys.KEY_uid, uid)
      put(loggingData, HiveKeys.KEY_did, did)

      // check category
      if (!loggingData.has("category")) {
        // An existing category is never overwritten; only a missing key gets "test".
        put(loggingData, HiveKeys.KEY_category, "test")
      }

      // server_id
      put(loggingData, HiveKeys.KEY_server_id, Configuration.getServerId())
    } catch (e: JSONException) {
      e.printStackTrace()
    }
  }
  // --------------------------------------------------------------------------------------------------------------
  // public method
  // --------------------------------------------------------------------------------------------------------------
  fun sendAnalyticsLog(jsonLogData: JSONObject): Boolean {
    // Returns false without stamping the log once in-flight plus persisted logs reach the queue
    // limit: with a limit of 100, 40 sending and 59 stored is accepted, 60 stored is not.
    return if (analyticsSender.currentSendingCount +
        analyticsSender.logPersister.logCount < AnalyticsImpl.analyticsQueueLimit
    )
      sendAnalyticsLog(jsonLogData, false, analyticsSender.logPersister)
    else
      false
  }

  fun sendAnalyticsLog(logData: Map<String, Any?>): Boolean {
    return sendAnalyticsLog(Android.mapToJSON(logData) as JSONObject)
  }

  fun sendAnalyticsHiveLog(jsonLogData: JSONObject): Boolean {
    // Skips the queue-limit check that ordinary analytics logs get.
    return sendAnalyticsLog(jsonLogData, true, analyticsSender.logPersister)
  }

  fun sendAnalyticsLog(
    jsonLogData: JSONObject,
    isHiveLog: Boolean,
    logPersister: AnalyticsLogPersisterV2
  ): Boolean {
    // Mutates the caller's JSONObject in place before queuing, so the stamped fields stay on that
    // object afterwards.
    addLogBody(jsonLogData)
    return if (isHiveLog)
      logPersister.pushFrontLogs(jsonLogData)
    else
      logPersister.pushBackLogs(jsonLogData)
  }

  fun remainLogCount(): Int {
    return analyticsSender.logPersister.logCount
  }

  fun saveAndClearLog() {
    val v = analyticsSender.logPersister
    // Writes a file only when logs are pending; with zero logs nothing is saved.
    if (v.logCount > 0) {
      v.saveLogFile(true)
    }
  }

  fun loadSavedLog() {
    analyticsSender.logPersister.loadLogFile(true)
  }

  // --------------------------------------------------------------------------------------------------------------
  // Debug Log method
  // --------------------------------------------------------------------------------------------------------------
  fun sendDebugLog(jsonLogData: JSONObject): Boolean {
    return sendAnalyticsLog(jsonLogData, true, debugLogSender.logPersister)
  }

  // --------------------------------------------------------------------------------------------------------------
  // Analytics base method
  // --------------------------------------------------------------------------------------------------------------
  fun setSenderReadyState(readyFlag: Boolean) {
    analyticsSender.setIsReadyToSending(readyFlag)
    debugLogSender.setIsReadyToSending(readyFlag)
  }
}
