package com.galvivo.auth

import android.os.Handler
import android.os.Looper
import com.galvivo.Auth
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends the device download and did updates of Auth v1 and keeps the play sessions: each start
 * and stop of the game's activity extends or closes a session, and closed sessions are sent to the
 * session log (v1) or to analytics (v4).
 */
object AuthVerifier {

    /**
     * The number of seconds after a stop within which a restart still continues the same session.
     */
    private const val SESSION_DEFAULT_ONE_LIMIT_TIME = 10

    /**
     * Null until loadSessions, which always fills both fields.
     */
    private var sessions: JSONArray? = null
    private var lastSession: JSONObject? = null

    /**
     * -1 means not yet loaded from storage; loadSessions fills it only while it holds -1.
     */
    private var lastStopTime: Long = -1
    /**
     * -1 means not yet loaded, as with lastStopTime.
     */
    private var lastSendTime: Long = -1
    private var sessionMaxNum = 1
    private var sessionMaxTime = 0
    private var isSessionExecuted = false
    private var isAuthV4 = false

    interface OnAuthVerifiedListener {
        fun onAuthVerifiedListener()
    }

    /**
     * A changed app version forces a download, which takes priority over the did check. Every path
     * starts the session and then calls the listener on the main looper, whatever the requests
     * answered.
     */
    fun verifier(listener: OnAuthVerifiedListener) {
        LoggerImpl.i(Auth.TAG, "[AuthVerifier] verifier()")
        // The trailing Unit makes the lambda return Unit rather than the Boolean of post.
        val finish = {
            startSession()
            Handler(Looper.getMainLooper()).post { listener.onAuthVerifiedListener() }
            Unit
        }
        // Only one request runs per call. A pending download hides a did change until the download
        // has succeeded.
        if (checkDownload()) {
            AuthNetwork.ActiveUser.download().request {
                val response = it.response
                LoggerImpl.i(Auth.TAG, "[AuthVerifier] [Response download] ${response.contentString}")
                // The device snapshot is saved only for errno 0, so a failed download is retried on
                // the next verifier call.
                if (response.result.isSuccess && response.errno == 0) {
                    // Storing the current version keeps checkDownload from firing again until the
                    // app version changes.
                    Property.INSTANCE.setValue(AuthKeys.DOWNLOAD_CHECK_APP_VERSION, Android.getAppVersion())
                    // The snapshot holds the did from before the download; a new did then differs
                    // on the next check, so updateDid runs. Empty values keep the older stored one.
                    for ((key, value) in deviceValues()) {
                        if (!value.isNullOrEmpty()) Property.INSTANCE.setValue(key, value)
                    }
                    if (response.did.isNotEmpty()) {
                        Property.INSTANCE.setValue(AuthKeys.DID, response.did)
                    }
                    // startSession reads these back right after this callback.
                    Property.INSTANCE.setValue(AuthKeys.SESSION_LIMIT_NUM, response.session_max_num.toString())
                    Property.INSTANCE.setValue(AuthKeys.SESSION_LIMIT_TIME, response.session_max_time.toString())
                    Property.INSTANCE.writeProperties()
                }
                finish()
            }
        } else if (checkDID()) {
            AuthNetwork.ActiveUser.updateDid().request {
                val response = it.response
                LoggerImpl.i(Auth.TAG, "[AuthVerifier] [Response UpdateDid] ${response.contentString}")
                if (response.result.isSuccess && response.errno == 0) {
                    for ((key, value) in deviceValues()) {
                        // Unlike the download path, null is stored as empty. The snapshot then
                        // matches the live values, so checkDID stays false until one of them
                        // changes.
                        Property.INSTANCE.setValue(key, value ?: "")
                    }
                    Property.INSTANCE.writeProperties()
                }
                finish()
            }
        } else {
            finish()
        }
    }

    /**
     * True when no version was recorded yet or the trimmed stored version differs from the current
     * one.
     */
    private fun checkDownload(): Boolean {
        LoggerImpl.i(Auth.TAG, "[AuthVerifier] checkDownload()")
        val propVersion = Property.INSTANCE.getValue(AuthKeys.DOWNLOAD_CHECK_APP_VERSION)
        val curVersion = Android.getAppVersion()
        // When the current version is null, any stored version counts as different, so a download
        // is attempted on every call.
        val isUpdatedVersion = propVersion == null || propVersion.trim() != curVersion?.trim()
        LoggerImpl.d(Auth.TAG, "[AuthVerifier][checkDownload] isUpdatedVersion $isUpdatedVersion, current version is $curVersion")
        return isUpdatedVersion
    }

    /**
     * The live device and configuration values, under the keys of their stored snapshot.
     */
    private fun deviceValues(): Map<String, String?> = mapOf(
        AuthKeys.DIDCHECK_MDN to Android.getMobileDeviceNumber(),
        AuthKeys.DIDCHECK_DEVICE_ID to Android.getDeviceID(null),
        AuthKeys.DIDCHECK_ANDROID_ID to Android.getAndroidId(),
        AuthKeys.DIDCHECK_OS_VERSION to Android.getOSVersion(),
        AuthKeys.DIDCHECK_IS_ROOTING to Android.isRooting().toString(),
        AuthKeys.DIDCHECK_ZONE to ConfigurationImpl.getZone().name,
        AuthKeys.DIDCHECK_DID to Property.INSTANCE.getValue(AuthKeys.DID),
        AuthKeys.DIDCHECK_COUNTRY to Android.getCountry(),
        AuthKeys.DIDCHECK_LANGUAGE to Android.getLanguage(),
        AuthKeys.DIDCHECK_GAME_LANGUAGE to ConfigurationImpl.getHiveLanguage(),
        AuthKeys.DIDCHECK_DEVICE_MODEL to Android.getDeviceModel(),
        AuthKeys.DIDCHECK_OS_API_LEVEL to Android.getOSVersionCode().toString(),
        AuthKeys.DIDCHECK_EMULATOR to Android.isEmulator(),
        AuthKeys.DIDCHECK_ADVERTISING_ID to Android.getAdvertisingId(),
        AuthKeys.DIDCHECK_APP_VERSION to Android.getAppVersion()
    )

    /**
     * True when any live value differs from the snapshot saved after the last download or
     * updateDid. Null and empty count as equal.
     */
    private fun checkDID(): Boolean {
        LoggerImpl.i(Auth.TAG, "[AuthVerifier] checkDID()")
        val ret = deviceValues().any { (key, value) -> (value ?: "") != (Property.INSTANCE.getValue(key) ?: "") }
        LoggerImpl.i(Auth.TAG, "[AuthVerifier] checkDID() : $ret")
        return ret
    }

    /*
     * auth.session_data : JSON array of { start, length } entries, in seconds
     * auth.session_last_session : the session in progress, { start, length }
     * auth.session_last_stop_time : time of the last stop, in seconds
     */

    /**
     * The most recent caller decides which path sendSessions takes. The limits come from storage,
     * falling back to 1 session and 0 seconds.
     */
    @JvmOverloads
    fun startSession(isAuthV4: Boolean = false): Boolean {
        this.isAuthV4 = isAuthV4
        // A missing or non-numeric stored limit falls back to the default.
        sessionMaxNum = Property.INSTANCE.getValue(AuthKeys.SESSION_LIMIT_NUM)?.toIntOrNull() ?: 1
        sessionMaxTime = Property.INSTANCE.getValue(AuthKeys.SESSION_LIMIT_TIME)?.toIntOrNull() ?: 0
        LoggerImpl.d(Auth.TAG, "SessionCheck initialize")
        // Before any startSession call the lifecycle hooks only log.
        isSessionExecuted = true
        onActivityStarted()
        return true
    }

    fun onActivityStarted() {
        if (!isSessionExecuted) {
            LoggerImpl.d(Auth.TAG, "SessionCheck not Started : isExecuted false")
            return
        }
        LoggerImpl.d(Auth.TAG, "SessionCheck Started")
        loadSessions()
        // Loading comes first, because the check reads the queue, the pending session and both
        // times.
        if (lastSendSessionTimeCheck()) {
            sendSessions()
        }
    }

    /**
     * Each stop persists the pending session and the stop time, so a restarted process can resume
     * or close it.
     */
    fun onActivityStoped() {
        if (isSessionExecuted) {
            LoggerImpl.d(Auth.TAG, "SessionCheck Stoped")
            saveSessions()
        } else {
            LoggerImpl.d(Auth.TAG, "SessionCheck not Stoped : isExecuted false")
        }
    }

    private fun newSession(): JSONObject = JSONObject().put("start", getCurrentTime()).put("length", 0)

    private fun lastSendSessionTimeCheck(): Boolean {
        LoggerImpl.d(Auth.TAG, "lastSendSessionTimeCheck")
        // loadSessions has always set this before the check runs.
        val sessions = sessions ?: return false
        // With no pending session nothing is closed. For example, a stop at 1000 and a start at
        // 1011 gives a gap of 11 > 10, so the session is queued. A start at 1010 resumes it.
        lastSession?.let {
            // A stop more than SESSION_DEFAULT_ONE_LIMIT_TIME seconds ago closes the pending
            // session; a shorter gap keeps extending it.
            if (getCurrentTime() - lastStopTime > SESSION_DEFAULT_ONE_LIMIT_TIME) {
                LoggerImpl.d(Auth.TAG, "after one session limit time (${SESSION_DEFAULT_ONE_LIMIT_TIME}sec)")
                // The session is queued with the length written by the last saveSessions. A
                // session that was never stopped is queued with length 0.
                sessions.put(it)
                lastSession = newSession()
                // The stored stop time is blanked too, so the next load records a fresh stop.
                lastStopTime = -1
                Property.INSTANCE.setValue(AuthKeys.SESSION_DATA, sessions.toString())
                Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_SESSION, "")
                Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_STOP_TIME, "")
                Property.INSTANCE.writeProperties()
            } else {
                LoggerImpl.d(Auth.TAG, "before one session limit time (${SESSION_DEFAULT_ONE_LIMIT_TIME}sec)")
            }
        }
        // Sent after the interval, or once session_max_num sessions are queued, but never
        // without a stored did (of the auth flow that started the session).
        var ret = getCurrentTime() - lastSendTime > sessionMaxTime
        LoggerImpl.d(Auth.TAG, "interval time ($sessionMaxTime sec) passed : $ret")
        // With the fallbacks of 1 session and 0 seconds, any queued session, or any second since
        // the last send, triggers a send.
        if (sessions.length() >= sessionMaxNum) {
            LoggerImpl.d(Auth.TAG, "sessions over : ${sessions.length()} / $sessionMaxNum")
            ret = true
        }
        // Auth v4 sessions wait for the did under the literal key "authv4.did". Auth v1 sessions
        // wait for AuthKeys.DID.
        if (Property.INSTANCE.getValue(if (isAuthV4) "authv4.did" else AuthKeys.DID).isNullOrEmpty()) {
            LoggerImpl.d(Auth.TAG, "DID is Empty")
            ret = false
        }
        return ret
    }

    private fun clearSentSessions() {
        sessions = JSONArray()
        // The interval is counted again from this send.
        lastSendTime = getCurrentTime()
        // Nothing is written here. Each caller calls writeProperties afterwards.
        Property.INSTANCE.setValue(AuthKeys.SESSION_DATA, "")
        Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_SEND_TIME, lastSendTime.toString())
    }

    private fun sendSessions() {
        LoggerImpl.d(Auth.TAG, "sendSessions")
        val sessions = sessions
        // An empty queue sends no request and leaves lastSendTime unchanged.
        if (sessions == null || sessions.length() == 0) {
            LoggerImpl.d(Auth.TAG, "non-exist session data")
            return
        }
        // isAuthV4 is whatever the latest startSession call set.
        if (!isAuthV4) {
            AuthNetwork.ActiveUser.sessionLog().request {
                val response = it.response
                LoggerImpl.i(Auth.TAG, "[AuthVerifier] [sendSessions] ${response.contentString}")
                // Sessions are dropped only after errno 0; the limits returned replace the stored
                // ones from the next check on.
                if (response.result.isSuccess && response.errno == 0) {
                    clearSentSessions()
                    sessionMaxNum = response.session_max_num
                    sessionMaxTime = response.session_max_time
                    Property.INSTANCE.setValue(AuthKeys.SESSION_LIMIT_NUM, response.session_max_num.toString())
                    Property.INSTANCE.setValue(AuthKeys.SESSION_LIMIT_TIME, response.session_max_time.toString())
                    Property.INSTANCE.writeProperties()
                }
            }
        } else {
            // Each queued session goes to analytics as its own timespan; the queue is cleared
            // without an acknowledgement.
            try {
                // An entry that cannot be read ends the loop, and the entries after it are not
                // sent. The whole queue is still cleared below.
                for (i in 0 until sessions.length()) {
                    val data = sessions.getJSONObject(i)
                    AnalyticsImpl.sendSessionTimespan(data.getLong("start"), data.getLong("length"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            clearSentSessions()
            Property.INSTANCE.writeProperties()
        }
    }

    /**
     * Storage is read only while a field is unset, so within one process memory wins. Missing or
     * unreadable data starts afresh: an empty queue, a new session, now as the last stop and send.
     */
    private fun loadSessions() {
        LoggerImpl.d(Auth.TAG, "loadSessions")
        if (sessions == null) {
            // Unparsable stored data starts an empty queue, and the old data is replaced at the
            // next save.
            sessions = try {
                Property.INSTANCE.getValue(AuthKeys.SESSION_DATA).takeUnless { it.isNullOrEmpty() }?.let { JSONArray(it) } ?: JSONArray()
            } catch (e: Exception) {
                LoggerImpl.d(Auth.TAG, "load Sessions failed : $e")
                JSONArray()
            }
        }
        if (lastSession == null) {
            lastSession = try {
                // An unparsable pending session is replaced by a new one that starts now.
                Property.INSTANCE.getValue(AuthKeys.SESSION_LAST_SESSION).takeUnless { it.isNullOrEmpty() }?.let { JSONObject(it) } ?: newSession()
            } catch (e: Exception) {
                LoggerImpl.d(Auth.TAG, "load lastSession create")
                newSession()
            }
        }
        if (lastStopTime == -1L) {
            lastStopTime = loadTime(AuthKeys.SESSION_LAST_STOP_TIME)
        }
        if (lastSendTime == -1L) {
            lastSendTime = loadTime(AuthKeys.SESSION_LAST_SEND_TIME)
        }
        LoggerImpl.d(Auth.TAG, "loaded Sessions : $sessions, lastSession : $lastSession, lastStopTime : $lastStopTime, lastSendTime : $lastSendTime")
    }

    private fun loadTime(key: String): Long {
        // A missing or non-numeric value is replaced by now and written at once. A gap measured
        // against it is then 0.
        Property.INSTANCE.getValue(key)?.toLongOrNull()?.let { return it }
        val now = getCurrentTime()
        Property.INSTANCE.setValue(key, now.toString())
        Property.INSTANCE.writeProperties()
        return now
    }

    private fun saveSessions() {
        LoggerImpl.d(Auth.TAG, "saveSessions")
        // The stop time is recorded even when no session is pending.
        lastStopTime = getCurrentTime()
        val session = lastSession ?: return
        try {
            // Each stop rewrites the length, so a resumed session grows instead of counting twice.
            session.put("length", lastStopTime - session.getLong("start"))
            // For example, start 1000 and a stop at 1300 give length 300. After a resume, a stop
            // at 1500 gives 500.
            Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_SESSION, session.toString())
            Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_STOP_TIME, lastStopTime.toString())
            Property.INSTANCE.writeProperties()
        } catch (e: Exception) {
            LoggerImpl.d(Auth.TAG, "save Sessions failed : $e")
        }
    }

    /**
     * Unix seconds, the unit of every stored start, length and time.
     */
    private fun getCurrentTime(): Long = System.currentTimeMillis() / 1000L
}
