package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.DataModel
import com.galvivo.push.PushImpl

object Push {
    /**
     * Used as the tag for every call and return log line from this object.
     */
    val TAG = Push::class.java.simpleName

    /**
     * Used to get information whether the push service is applied while running
     * @param listener Listener to receive the interface callback of the result
     */
    fun getForegroundPush(listener: PushSettingListener) {
        // Every public call is wrapped the same way: log the call with its arguments, delegate to
        // PushImpl, then log the return. The return log fires when PushImpl returns, which may
        // come before the listener callback.
        val params = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, params)
        PushImpl.getForegroundPush(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Used to set information whether the push service is applied while running
     * @param pushSetting Settings of push service
     * @param listener Listener to receive the interface callback of the result
     */
    fun setForegroundPush(pushSetting: PushSetting, listener: PushSettingListener) {
        val params = String.format("pushSetting = %s, listener = %s", pushSetting.toString(), listener)
        LoggerImpl.apiCalledLog(TAG, params)
        PushImpl.setForegroundPush(pushSetting, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Used to get information for remote push
     * @param listener Listener to receive the interface callback of the result
     */
    fun getRemotePush(listener: RemotePushListener) {
        val params = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, params)
        PushImpl.getRemotePush(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Used to set information for remote push
     * @param remotePush RemotePush instance to set push information
     * @param listener Listener to receive the interface callback of the result
     */
    fun setRemotePush(remotePush: RemotePush?, listener: RemotePushListener) {
        // The log label says pushToken although the value logged is the RemotePush object; a null
        // remotePush logs as "null" and is still passed through.
        val params = String.format("pushToken = %s, listener = %s", remotePush?.toString(), listener)
        LoggerImpl.apiCalledLog(TAG, params)
        PushImpl.setRemotePush(remotePush, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Used to register a local push
     * @param localPush Local push information
     * @param listener Listener to receive the interface callback of the result
     */
    fun registerLocalPush(localPush: LocalPush, listener: LocalPushListener) {
        val params = String.format("localPush = %s, listener = %s", localPush.toString(), listener)
        LoggerImpl.apiCalledLog(TAG, params)
        PushImpl.registerLocalPush(localPush, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Unregister push service
     * @param noticeID Notification ID when registering push service
     */
    fun unregisterLocalPush(noticeID: Int) {
        // The label reads localPush, but the value is the numeric notice ID.
        val params = String.format("localPush = %s", noticeID)
        LoggerImpl.apiCalledLog(TAG, params)
        PushImpl.unregisterLocalPush(noticeID)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Used to unregister push services
     * @param noticeIDs Arraylist of notification IDs when registering push service
     */
    fun unregisterLocalPushes(noticeIDs: ArrayList<Int?>?) {
        // No argument text is logged here, so the IDs being removed never appear in the call log;
        // null or null entries are passed to PushImpl unchanged.
        LoggerImpl.apiCalledLog(TAG, "")
        PushImpl.unregisterLocalPushes(noticeIDs)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Used to unregister all push services registered by the user
     */
    fun unregisterAllLocalPushes() {
        LoggerImpl.apiCalledLog(TAG, "")
        PushImpl.unregisterAllLocalPush()
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * remotePush may be null in the callback, so check result before reading it.
     */
    interface RemotePushListener {
        fun onPushToken(result: ResultAPI, remotePush: RemotePush?)
    }

    interface LocalPushListener {
        /**
         * @param result The result of Push registration request processing
         * @param localPush [LocalPush]
         */
        fun onRegisterLocalPush(result: ResultAPI, localPush: LocalPush?)
    }

    interface PushSettingListener {
        fun onPushSetting(result: ResultAPI, pushSetting: PushSetting?)
    }

    /**
     * All fields have defaults, so LocalPush() builds an instance with noticeID 0, after 0 and
     * empty strings. noticeID is the value later given to unregisterLocalPush.
     */
    class LocalPush(
        var noticeID: Int = 0, var title: String = "", var msg: String = "", var after: Long = 0,
        var bigmsg: String = "", var ticker: String = "", var type: String = "",
        var icon: String = "", var sound: String = "", var active: String = "", var broadcastAction: String = "", var buckettype: Int = 0, var bucketsize: Int = 0, var bigpicture: String = "", var icon_color: String = ""
    ) : DataModel()

    /**
     * Both flags default to false, so a new PushSetting turns off foreground display of remote and
     * local push.
     */
    class PushSetting(// Whether remote push is shown while the app is running
        var isRemotePushEnabledWhileRunning: Boolean = false, // Whether local push is shown while the app is running
        var isLocalPushEnabledWhileRunning: Boolean = false
    ) : DataModel()

    /**
     * Defaults agree to general notices (true) but not to night notices (false).
     */
    class RemotePush(// The user's authorization consent for the notification.
        var isAgreeNotice: Boolean = true, // User's authorization consent for night notifications
        var isAgreeNight: Boolean = false
    ) : DataModel()
}
