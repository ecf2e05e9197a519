/*
 * Exposes the app-facing analytics calls and keeps no state of its own besides TAG. Most methods
 * log the call with its arguments through LoggerImpl, then pass the arguments unchanged to
 * AnalyticsImpl, which holds whatever state the calls share.
 */
package com.galvivo

import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.DataModel
import org.json.JSONObject

object Analytics {

    /**
     * Resolves to this object's simple class name and tags every apiCalledLog call below.
     */
    val TAG: String = this::class.java.simpleName

    @Deprecated(message = "Deprecated 4.14.0")
    enum class TrackingType(val value: String) {
        SINGULAR("Singular"),
        ADJUST("Adjust"),
        APPSFLYER("AppsFlyer")
    }

    /**
     * Data model on DataModel that pairs a TrackingType with name, id and key; secretId and the
     * four secretInfo fields stay null until set.
     */
    @Deprecated(message = "Deprecated 4.14.0")
    class Tracker(
        var trackingType: TrackingType,
        var name: String,
        var id: String,
        var key: String
    ): DataModel() {

        var trackerEvents: MutableMap<String, String> = HashMap()

        var secretId: String? = null

        var secretInfo1: String? = null

        var secretInfo2: String? = null

        var secretInfo3: String? = null

        var secretInfo4: String? = null
    }

    fun getRemainAnalyticsLogCount(): Int {

        return AnalyticsImpl.remainAnalyticsLogCount()
    }

    fun sendAnalyticsLog(logData: Map<String, Any>): Boolean {

        "logData = %s".format(logData).run {}

        return AnalyticsImpl.sendAnalyticsLog(logData)
    }

    fun sendAnalyticsLog(logData: JSONObject): Boolean {

        "logData = %s".format(logData).run {}

        return AnalyticsImpl.sendAnalyticsLog(logData)
    }

    @Deprecated(message = "Deprecated 4.14.0")
    fun setEnableTracker(trackingType: TrackingType, isEnable: Boolean) {

        "trackingType = %s, isEnable = %b".format(trackingType.value, isEnable).run {

            LoggerImpl.apiCalledLog(TAG, this)
        }

        // Passes the enum's display string, e.g. TrackingType.ADJUST sends "Adjust", so this ends
        // in the same call as setEnableTrackerWithName.
        AnalyticsImpl.setEnableProvider(trackingType.value, isEnable)
    }

    fun setEnableTrackerWithName(name: String, isEnable: Boolean) {

        "name = %s, isEnable = %b".format(name, isEnable).run {

            LoggerImpl.apiCalledLog(TAG, this)
        }

        AnalyticsImpl.setEnableProvider(name, isEnable)
    }

    fun sendEvent(event: String) {

        "event = %s".format(event).run {

            LoggerImpl.apiCalledLog(TAG, this)
        }

        AnalyticsImpl.sendEvent(event)
    }

    fun sendTutorialComplete() {

        // Goes through sendEvent, so the predefined event value is logged before it is sent.
        sendEvent(AnalyticsImpl.AnalyticsDefineEvent.TUTORIAL_COMPLETE.value)
    }

    fun sendUserEntryFunnelsLogs(funnelTrack: String, optionTag: String) {

        "funnelTrack = %s".format(funnelTrack).run {

            // Only funnelTrack goes into the log line, while optionTag is still passed on.
            LoggerImpl.apiCalledLog(TAG, this)
        }

        AnalyticsImpl.sendUserEntryFunnelsLogs(funnelTrack, optionTag)
    }
}
