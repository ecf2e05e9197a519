/*
 * Acts as the single entry point for push features: a list of remote push providers is built once
 * when the object is first used, and login, logout, language, server and Activity lifecycle events
 * are passed to each of them in list order. User choices (notice and night agreement, foreground
 * delivery, sound, vibration, push on/off) are kept as strings in Property and written back with
 * writeProperties. Most public calls first check the under-13 age gate and then whether Auth or
 * AuthV4 is ready. Local push calls are queued on a one-at-a-time coroutine scope. initialize runs
 * migration before it sets up the providers, so that a missing agreement value can be filled from
 * the network first.
 */
package com.galvivo.push

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.Product
import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.Push.LocalPush
import com.galvivo.Push.LocalPushListener
import com.galvivo.Push.PushSetting
import com.galvivo.Push.PushSettingListener
import com.galvivo.Push.RemotePush
import com.galvivo.Push.RemotePushListener
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.push.adm.ADM
import com.galvivo.push.fcm.FCM
import com.galvivo.push.local.provider.LocalPushProviderAdapter
import com.galvivo.standalone.HiveLifecycle.HiveAccount
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * A singleton whose init block runs on first access. When the build is not a cloud build, that
 * block reads Configuration.context, so the context has to be usable before anything touches
 * PushImpl.
 */
object PushImpl {

    /**
     * Every fan-out loop in this object walks this list in insertion order: FCM first (only if
     * getInstance returned one), then either FA2U or ADM. It holds at most two entries.
     */
    var remotePushList = ArrayList<BaseRemotePush>()

    init {

        // Add RemotePush
        BaseRemotePush.getInstance(RemotePushType.FCM)?.let {
            remotePushList.add(it)
        }

        // Only one second provider is chosen. FA2U is added only when its getInstance is non-null,
        // while ADM is always added in the other branch.
        if(Product.isFacebookCloudBuild()){
            BaseRemotePush.getInstance(RemotePushType.FA2U)?.let {
                remotePushList.add(it)
            }
        } else {
            remotePushList.add(ADM(Configuration.context.applicationContext, RemotePushType.ADM))
        }
    }

    /**
     * Set by initialize and by setSenderIDs. setSenderIDs only assigns the field, so providers
     * that are already initialized keep the IDs they were given.
     */
    var senderIDsList: Array<String>? = null
    /**
     * Written only through setC2SPushCallback.
     */
    var c2sPushCallback: PushCallback? = null

    /**
     * Because this is a SupervisorJob, an exception in one queued local push coroutine does not
     * cancel the scope, and later calls still run.
     */
    private val supervisorJob: CompletableJob = SupervisorJob()
    // One at a time, so local push calls reach LocalMessaging in the order they were made.
    private val scope = CoroutineScope(Dispatchers.Default.limitedParallelism(1) + supervisorJob)

    /**
     * Receiver passed to sendPushCallback or setC2SPushCallback. Each method gets a push ID and a
     * count.
     */
    interface PushCallback {
        fun onReceivedGCMPush(pushID: Int, remainPushCallback: Int)

        fun onReceivedLocalPush(pushID: Int, remainPushCallback: Int)
    }

    /**
     * The setters reduce these four codes to two: 0 and 2 become 0, and everything else becomes 1.
     * Only getPush/getSound/getVib ever meet a stored 2, and they rewrite it to 0.
     */
    enum class UsePushType(val value: Int) {
        USE_FALSE(0),
        USE_TRUE(1),
        USE_FALSE_FROM_C2S(2),
        USE_TRUE_FROM_C2S(3),
    }

    /**
     * Keys for getRegisterdId. FA2U and ADM also pick the second provider in the init block.
     */
    enum class RemotePushType {
        FCM,
        ADM,
        FA2U
    }

    enum class LocalPushType {
        ANDROID_DEFAULT,

        FACEBOOK_APP2USER
    }

    /**
     * Chooses which stored agreement flag the Boolean getRemotePush returns.
     */
    enum class RemotePushInfoType {
        Notice,
        Night
    }

    /**
     * Maps each provider type to its own stored registration key. The when covers every enum
     * value, and an empty default is passed, so the result is an empty string, not null, when
     * nothing is stored.
     */
    internal fun getRegisterdId(remotePushType: RemotePushType): String {
        var regId = ""
        when (remotePushType) {
            RemotePushType.FCM -> regId = Property.INSTANCE.getValue(PushKeys.REGID_FCM, "")
            RemotePushType.ADM -> regId = Property.INSTANCE.getValue(PushKeys.REGID_AMAZON, "")
            RemotePushType.FA2U -> regId = Property.INSTANCE.getValue(PushKeys.REGID_FACEBOOK, "")
        }
        return regId
    }

    /**
     * Control goes through migration first. Its callback runs either at once or after the
     * agreement request answers, and only then are sender IDs chosen and the providers
     * initialized.
     */
    fun initialize(userSenderIDs: Array<String>?,  cachedAccount: HiveAccount?) {
        LoggerImpl.dL(Push.TAG, "[PushImpl::initialize] cachedAccount : $cachedAccount")
        val callMethodName = LoggerImpl.getCallMethodName(2)
        migration(cachedAccount = cachedAccount) {
            senderIDsList = userSenderIDs
            // Sender IDs trace: on a Galaxy build the caller's IDs are used. On other builds a
            // non-null result from FCM.getFcmSenderIds replaces them, and a null result keeps the
            // caller's.
            if (!Product.isGalaxyBuild) {
                FCM.getFcmSenderIds()?.let {
                    senderIDsList = it
                }
            }

            for (push in remotePushList) {
                push.initialize(senderIDsList, cachedAccount)
            }

            // Uses a new scope with a plain Job on Default, not the serial local push scope.
            // initialize returns without waiting, and this setup can overlap with local push calls
            // already queued on the serial scope.
            var scope = CoroutineScope(Job() + Dispatchers.Default)
            scope.launch {
                LocalPushProviderAdapter.getInstance().initialize()
            }
        }
    }

    fun setSenderIDs(userSenderIDs: Array<String>?) {
        LoggerImpl.i(Push.TAG, "[setSenderIDs]");
        senderIDsList = userSenderIDs;
    }

    fun onLogin() {
        for (push in remotePushList) {
            push.onLogin()
        }
    }

    fun onLogout() {
        for (push in remotePushList) {
            push.onLogout()
        }
    }

    /**
     * No agreement setting is passed. The second argument is the label that innerSetRemotePush
     * calls logMessage.
     */
    fun onUpdateGameLanguage() {
        for (push in remotePushList) {
            push.registerToken(null, "updateGameLanguage")
        }
    }

    fun onUpdateServerId() {
        for (push in remotePushList) {
            push.registerToken(null, "updateServerId")
        }
    }

    /**
     * Each lifecycle method below sends the callback to every provider in list order.
     */
    fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        for (push in remotePushList) {
            push.onCreate(activity, savedInstanceState)
        }
    }

    /**
     * On the intent processing
     */
    fun onNewIntent(activity: Activity, intent: Intent?) {
        for (push in remotePushList) {
            push.onNewIntent(activity, intent)
        }
    }

    fun onStart(activity: Activity) {
        for (push in remotePushList) {
            push.onStart(activity)
        }
    }

    /**
     * Before forwarding, clears every notification this app has showing and clears the badge, so
     * returning to the app empties the tray.
     */
    fun onResume(activity: Activity) {
        // The safe cast means a missing service only skips cancelAll. The badge is still cleared.
        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        manager?.cancelAll()
        PushConfig.clearBadge(activity)

        for (push in remotePushList) {
            push.onResume(activity)
        }
    }

    fun onPause(activity: Activity) {
        for (push in remotePushList) {
            push.onPause(activity)
        }
    }

    fun onStop(activity: Activity) {
        for (push in remotePushList) {
            push.onStop(activity)
        }
    }

    /**
     * Providers get onDestroy without the Activity.
     */
    fun onDestroy(activity: Activity) {
        for (push in remotePushList) {
            push.onDestroy()
        }
    }

    /**
     * Applies the given agreement when the dialog was shown. When it was not shown, the agreement
     * is applied only if no choice was ever stored, which the sentinel default detects. Example:
     * showed=false with "false" already stored does nothing, and showed=false with the key absent
     * stores and registers.
     */
    fun onAgreement(showed: Boolean, remotePush: RemotePush?) {
        LoggerImpl.i(Push.TAG, "[onAgreement] showed : $showed, remotePush : $remotePush")
        if(remotePush == null) return
        if(showed) {
            innerSetRemotePush(remotePush, "agreement")
        }
        else {
            val value = Property.INSTANCE.getValue(PushKeys.IS_AGREE_NOTICE, "notFoundKey")
            if(value == "notFoundKey") {
                innerSetRemotePush(remotePush, "agreement")
            }
        }
    }

    /**
     * Gates run in order: the age gate gives PushAgeGateUnder13, then neither Auth initialized nor
     * AuthV4 set up gives PushNotInitialized. Both error callbacks run on the caller's thread, but
     * success is posted to the main looper, so it can arrive after the re-registration loop below
     * has started.
     */
    fun getRemotePush(listener: RemotePushListener?): Unit {
        val callMethodName = LoggerImpl.getCallMethodName(2)
        if(ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
            LoggerImpl.i(Push.TAG, "[getRemotePush] Push can't use because of age gate under 13 rule.")
            val result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushAgeGateUnder13,"[getRemotePush] Push can't use because of age gate under 13 rule.")
            LoggerImpl.apiCallbackLog(Push.TAG, callMethodName, "$result")
            listener?.onPushToken(result, null)
            return
        }
        if(!AuthImpl.isInitialize && !AuthV4Impl.isSetup) {
            LoggerImpl.i(Push.TAG, "[getRemotePush] Need to initialize or setup the SDK first.")
            val result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushNotInitialized, "")
            LoggerImpl.apiCallbackLog(Push.TAG, callMethodName, "$result")
            listener?.onPushToken(result, null)
            return
        }

        // Missing keys default to "false". toBoolean is true only for "true" in any letter case,
        // so any other stored text reads as not agreed.
        val isAgreeNotice = Property.INSTANCE.getValue(PushKeys.IS_AGREE_NOTICE, "false").toBoolean()
        val isAgreeNight = Property.INSTANCE.getValue(PushKeys.IS_AGREE_NIGHT, "false").toBoolean()
        val pushTmp = RemotePush(isAgreeNotice,isAgreeNight)
        LoggerImpl.apiCallbackLog(Push.TAG, callMethodName, "${ResultAPI()}")
        Handler(Looper.getMainLooper()).post {
            listener?.onPushToken(ResultAPI(), pushTmp)
        }

        // After answering, only providers that report isRequireSendToken register again.
        for (push in remotePushList) {
            if(push.isRequireSendToken) {
                push.registerToken(null, "getPush")
            }
        }
    }

    /**
     * The same gates return false, so a false result can mean either "not agreed" or "blocked".
     * Registration is triggered as a side effect before the flag is read.
     */
    fun getRemotePush(infoType: RemotePushInfoType): Boolean {
        if(ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
            LoggerImpl.i(Push.TAG, "[getRemotePush] Push can't use because of age gate under 13 rule.")
            return false
        }
        if(!AuthImpl.isInitialize && !AuthV4Impl.isSetup) {
            LoggerImpl.i(Push.TAG, "[getRemotePush] Need to initialize or setup the SDK first.")
            return false
        }

        for (push in remotePushList) {
            if(push.isRequireSendToken) {
                push.registerToken(null, "getPush")
            }
        }
        return when (infoType) {
            RemotePushInfoType.Notice -> {
                Property.INSTANCE.getValue(PushKeys.IS_AGREE_NOTICE, "false").toBoolean()
            }
            RemotePushInfoType.Night -> {
                Property.INSTANCE.getValue(PushKeys.IS_AGREE_NIGHT, "false").toBoolean()
            }
        }
    }

    /**
     * On the error paths the callback is logged and sent only when a listener is given. Unlike
     * getRemotePush, success is reported on the caller's thread right after persisting and
     * registration.
     */
    fun setRemotePush(remotePush: RemotePush?, listener: RemotePushListener?) {
        val callMethodName = LoggerImpl.getCallMethodName(2)
        if(ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
            LoggerImpl.i(Push.TAG, "[setRemotePush] Push can't use because of age gate under 13 rule.")
            val result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushAgeGateUnder13,"[setRemotePush] Push can't use because of age gate under 13 rule.")
            if (listener != null) {
                LoggerImpl.apiCallbackLog(Push.TAG, callMethodName, "$result")
                listener.onPushToken(result, null)
            }
            return
        }
        if(!AuthImpl.isInitialize && !AuthV4Impl.isSetup) {
            LoggerImpl.i(Push.TAG, "[setRemotePush] Need to initialize or setup the SDK first.")
            val result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushNotInitialized, "")
            if (listener != null) {
                LoggerImpl.apiCallbackLog(Push.TAG, callMethodName, "$result")
                listener.onPushToken(result, null)
            }
            return
        }

        if(remotePush == null) {
            LoggerImpl.i(Push.TAG, "[setRemotePush] No pushToken")
            val result = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.PushInvalidParamRemotePush, "Invalid Param (RemotePush)")
            if (listener != null) {
                LoggerImpl.apiCallbackLog(Push.TAG, callMethodName, "$result")
                // Sends the null input back along with the error.
                listener.onPushToken(result, remotePush)
            }
            return
        }
        innerSetRemotePush(remotePush, "setPush")
        listener?.onPushToken(ResultAPI(), remotePush)
    }

    /**
     * Null is ignored. Both flags are stored as "true"/"false" and flushed with writeProperties
     * before each provider is asked to register with this setting.
     */
    private fun innerSetRemotePush(remotePushSetting: RemotePush?, logMessage: String) {
        if(remotePushSetting == null) return
        Property.INSTANCE.setValue(PushKeys.IS_AGREE_NOTICE, if (remotePushSetting.isAgreeNotice) "true" else "false")
        Property.INSTANCE.setValue(PushKeys.IS_AGREE_NIGHT, if (remotePushSetting.isAgreeNight) "true" else "false")
        Property.INSTANCE.writeProperties()

        for (push in remotePushList) {
            push.registerToken(remotePushSetting, logMessage)
        }
    }

    /**
     * Both flags default to "true" when never set, so foreground delivery of remote and local
     * pushes starts enabled.
     */
    fun getForegroundPush(listener: PushSettingListener?): Unit {
        val callMethodName = LoggerImpl.getCallMethodName(2)
        if(ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
            LoggerImpl.i(Push.TAG, "[getForegroundPush] Push can't use because of age gate under 13 rule.")
            val result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushAgeGateUnder13,"[getForegroundPush] Push can't use because of age gate under 13 rule.")
            LoggerImpl.apiCallbackLog(Push.TAG, callMethodName, "$result")
            listener?.onPushSetting(result, null)
            return
        }
        if(!AuthImpl.isInitialize && !AuthV4Impl.isSetup) {
            listener?.onPushSetting(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushNotInitialized, ""),null)
            return
        }
        val isRemoteEnabled = Property.INSTANCE.getValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, "true").toBoolean()
        val isLocalEnabled = Property.INSTANCE.getValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, "true").toBoolean()
        val pushSettingTemp = PushSetting(isRemoteEnabled, isLocalEnabled)
        listener?.onPushSetting(ResultAPI(), pushSettingTemp)
    }

    /**
     * After storing, calls getForegroundPush, so the listener gets the values as read back from
     * Property (the gates are checked again there) and not the argument itself.
     */
    fun setForegroundPush(pushSetting: PushSetting, listener: PushSettingListener?) {
        val callMethodName = LoggerImpl.getCallMethodName(2)
        if(ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
            LoggerImpl.i(Push.TAG, "[setForegroundPush] Push can't use because of age gate under 13 rule.")
            val result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushAgeGateUnder13,"[setForegroundPush] Push can't use because of age gate under 13 rule.")
            LoggerImpl.apiCallbackLog(Push.TAG, callMethodName, "$result")
            listener?.onPushSetting(result, null)
            return
        }
        if(!AuthImpl.isInitialize && !AuthV4Impl.isSetup) {
            listener?.onPushSetting(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushNotInitialized, ""), null)
            return
        }

        Property.INSTANCE.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, pushSetting.isRemotePushEnabledWhileRunning.toString())
        Property.INSTANCE.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, pushSetting.isLocalPushEnabledWhileRunning.toString())
        Property.INSTANCE.writeProperties()
        getForegroundPush(listener)
    }

    /**
     * Registers a local push.
     */
    fun registerLocalPush(localPush: LocalPush?, listener: LocalPushListener?): Unit {
        scope.launch {
            val callMethodName = LoggerImpl.getCallMethodName(2)
            if(ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
                LoggerImpl.i(Push.TAG, "[registerLocalPush] Push can't use because of age gate under 13 rule.")
                val result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushAgeGateUnder13,"[registerLocalPush] Push can't use because of age gate under 13 rule.")
                LoggerImpl.apiCallbackLog(Push.TAG, callMethodName, "$result")
                listener?.onRegisterLocalPush(result, null)
                return@launch
            }
            if(!AuthImpl.isInitialize && !AuthV4Impl.isSetup) {
                listener?.onRegisterLocalPush(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushNotInitialized, ""),null)
                return@launch
            }
            if (localPush == null) {
                LoggerImpl.i(Push.TAG, "No LocalPush Data")
                val result = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.PushInvalidParamLocalPush, "No LocalPush Data")
                LoggerImpl.apiCallbackLog(Push.TAG, callMethodName, "$result")
                listener?.onRegisterLocalPush(result, null)
                return@launch
            }
            LocalPushProviderAdapter.getInstance().registerLocalPush(localPush, listener)
            // Logged as success once handed to the adapter, whatever the adapter later reports.
            LoggerImpl.apiCallbackLog(Push.TAG, callMethodName, "${ResultAPI()}")
        }
    }

    /**
     * Cancels the local push with the notification ID value.
     */
    fun unregisterLocalPush(noticeID: Int): Unit {
        scope.launch {
            LoggerImpl.i(Push.TAG, "[unregisterLocalPush]");
            if(ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
                LoggerImpl.i(Push.TAG, "[unregisterLocalPush] Push can't use because of age gate under 13 rule.")
                return@launch
            }
            LocalPushProviderAdapter.getInstance().unregisterLocalPush(noticeID)
        }
    }

    /**
     * Cancels the existing local pushs with the notification ID values.
     */
    fun unregisterLocalPushes(noticeIDs: ArrayList<Int?>?): Unit {
        scope.launch {
            LoggerImpl.i(Push.TAG, "[unregisterLocalPushs]")
            if(ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
                LoggerImpl.i(Push.TAG, "[unregisterLocalPushs] Push can't use because of age gate under 13 rule.")
                return@launch
            }
            LocalPushProviderAdapter.getInstance().unregisterLocalPushes(noticeIDs)
        }
    }

    /**
     * Cancels the existing local pushes.
     */
    fun unregisterAllLocalPush(): Unit {
        scope.launch {
            LoggerImpl.i(Push.TAG, "[unregisterAllLocalPush]")
            if(ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
                LoggerImpl.i(Push.TAG, "[unregisterAllLocalPush] Push can't use because of age gate under 13 rule.")
                return@launch
            }
            LocalPushProviderAdapter.getInstance().unregisterAllLocalPush()
        }
    }

    /**
     * Asks the server for agreement only when no notice value is stored. The callback runs whether
     * or not the request succeeds, so initialize continues even on failure.
     */
    private fun migration(cachedAccount: HiveAccount?, callback: () -> Unit) {
        val isAgreeNotice = Property.INSTANCE.getValue(PushKeys.IS_AGREE_NOTICE)
        if(isAgreeNotice.isNullOrBlank()) {
            LoggerImpl.i(Push.TAG, "[getRemotePush] migration...")
            PushNetwork.agreementInfo(cachedAccount) { user ->
                if(user.response.isSuccess) {
                    // Checked again because setRemotePush or onAgreement may have stored the
                    // user's choice while the request was in flight. A local choice wins over the
                    // server's.
                    val isAgreeNotice = Property.INSTANCE.getValue(PushKeys.IS_AGREE_NOTICE)
                    if(isAgreeNotice.isNullOrBlank()) {
                        // Only 1 counts as agreed. Example: notice=1, night=0 stores "true" and
                        // "false", and any other number stores "false".
                        Property.INSTANCE.setValue(PushKeys.IS_AGREE_NOTICE, if(user.response.agreementNotice == 1) "true" else "false")
                        Property.INSTANCE.setValue(PushKeys.IS_AGREE_NIGHT, if(user.response.agreementNight == 1) "true" else "false")
                        Property.INSTANCE.writeProperties()
                        LoggerImpl.i(Push.TAG, "[getRemotePush] migration success.")
                    }
                }
                callback()
            }
        } else {
            callback()
        }
    }

    /**
     * Reads only the FCM key with no default, so the result may be null when nothing is stored.
     */
    fun getRegistrationId(): String? {
        LoggerImpl.i(Push.TAG, "[getRegistrationId]")
        return Property.INSTANCE.getValue(PushKeys.REGID_FCM)
    }

    /**
     * Example: setPush(3) stores "1", setPush(2) stores "0", and setPush(-1) stores "1".
     */
    fun setPush(push: Int) {
        LoggerImpl.i(Push.TAG, "[setPush] set value : $push")
        if (push == UsePushType.USE_FALSE.value || push == UsePushType.USE_FALSE_FROM_C2S.value) {
            LoggerImpl.i(Push.TAG, "[setPush] set value, convert to 0")
            Property.INSTANCE.setValue(PushKeys.USE_PUSH, UsePushType.USE_FALSE.value.toString())
        } else {
            LoggerImpl.i(Push.TAG, "[setPush] set value, convert to 1")
            Property.INSTANCE.setValue(PushKeys.USE_PUSH, UsePushType.USE_TRUE.value.toString())
        }
        Property.INSTANCE.writeProperties()
    }

    /**
     * A stored "2" is rewritten to "0", and any unknown text (for example "3") is rewritten to "1"
     * and flushed. A missing value returns 1 without writing anything.
     */
    fun getPush(): Int {
        LoggerImpl.i(Push.TAG, "[getPush]")
        val usePush = Property.INSTANCE.getValue(PushKeys.USE_PUSH)
        // 설정 값이 없으면 디폴트 값은 1 로 통신한다.
        if (usePush == null || usePush.isEmpty()) {
            return 1
        }
        when (usePush) {
            "0" -> {
                LoggerImpl.i(Push.TAG, "[getPush] save 0")
                return UsePushType.USE_FALSE.value
            }
            "1" -> {
                LoggerImpl.i(Push.TAG, "[getPush] save 1")
                return UsePushType.USE_TRUE.value
            }
            "2" -> {
                LoggerImpl.i(Push.TAG, "[getPush] save 0 (convert 2 to 0)")
                Property.INSTANCE.setValue(PushKeys.USE_PUSH, UsePushType.USE_FALSE.value.toString())
                Property.INSTANCE.writeProperties()
                return UsePushType.USE_FALSE.value
            }
        }
        LoggerImpl.i(Push.TAG, "[getPush] save 1 (convert other to 1)")
        Property.INSTANCE.setValue(PushKeys.USE_PUSH, UsePushType.USE_TRUE.value.toString())
        Property.INSTANCE.writeProperties()
        return UsePushType.USE_TRUE.value
    }

    /**
     * Compares the literals 0 and 2 instead of the enum values, with the same result as setPush: 0
     * or 2 turns sound off, and anything else turns it on.
     */
    fun setSound(sound: Int) {
        LoggerImpl.i(Push.TAG, "[setSound] set value : $sound")
        if (sound == 0 || sound == 2) {
            Property.INSTANCE.setValue(PushKeys.USE_SOUND, UsePushType.USE_FALSE.value.toString())
        } else {
            Property.INSTANCE.setValue(PushKeys.USE_SOUND, UsePushType.USE_TRUE.value.toString())
        }
        Property.INSTANCE.writeProperties()
    }

    /**
     * Same normalization as getPush, applied to USE_SOUND.
     */
    fun getSound(): Int {
        LoggerImpl.i(Push.TAG, "[getSound]")
        val useSound = Property.INSTANCE.getValue(PushKeys.USE_SOUND)
        // 설정 값이 없으면 디폴트 값은 1 로 통신한다.
        if (useSound == null || useSound.isEmpty()) {
            return 1
        }
        when (useSound) {
            "0" -> {
                LoggerImpl.i(Push.TAG, "[getSound] save 0")
                return UsePushType.USE_FALSE.value
            }
            "1" -> {
                LoggerImpl.i(Push.TAG, "[getSound] save 1")
                return UsePushType.USE_TRUE.value
            }
            "2" -> {
                LoggerImpl.i(Push.TAG, "[getSound] save 0 (convert 2 to 0)")
                Property.INSTANCE.setValue(PushKeys.USE_SOUND, UsePushType.USE_FALSE.value.toString())
                Property.INSTANCE.writeProperties()
                return UsePushType.USE_FALSE.value
            }
        }
        LoggerImpl.i(Push.TAG, "[getSound] save 1 (convert other to 1)")
        Property.INSTANCE.setValue(PushKeys.USE_SOUND, UsePushType.USE_TRUE.value.toString())
        Property.INSTANCE.writeProperties()
        return UsePushType.USE_TRUE.value
    }

    /**
     * Same rule as setSound, applied to USE_VIB.
     */
    fun setVib(vib: Int) {
        LoggerImpl.i(Push.TAG, "[setVib] set value : $vib")
        if (vib == 0 || vib == 2) {
            Property.INSTANCE.setValue(PushKeys.USE_VIB, UsePushType.USE_FALSE.value.toString())
        } else {
            Property.INSTANCE.setValue(PushKeys.USE_VIB, UsePushType.USE_TRUE.value.toString())
        }
        Property.INSTANCE.writeProperties()
    }

    /**
     * Same normalization as getPush, applied to USE_VIB.
     */
    fun getVib(): Int {
        LoggerImpl.i(Push.TAG, "[getVib]")
        val useVib = Property.INSTANCE.getValue(PushKeys.USE_VIB)
        // 설정 값이 없으면 디폴트 값은 1 로 통신한다.
        if (useVib == null || useVib.isEmpty()) {
            return 1
        }
        when (useVib) {
            "0" -> {
                LoggerImpl.i(Push.TAG, "[getVib] save 0")
                return UsePushType.USE_FALSE.value
            }
            "1" -> {
                LoggerImpl.i(Push.TAG, "[getVib] save 1")
                return UsePushType.USE_TRUE.value
            }
            "2" -> {
                LoggerImpl.i(Push.TAG, "[getVib] save 0 (convert 2 to 0)")
                Property.INSTANCE.setValue(PushKeys.USE_VIB, UsePushType.USE_FALSE.value.toString())
                Property.INSTANCE.writeProperties()
                return UsePushType.USE_FALSE.value
            }
        }
        LoggerImpl.i(Push.TAG, "[getVib] save 1 (convert other to 1)")
        Property.INSTANCE.setValue(PushKeys.USE_VIB, UsePushType.USE_TRUE.value.toString())
        Property.INSTANCE.writeProperties()
        return UsePushType.USE_TRUE.value
    }

    /**
     * Hands the receiver to PushConfig, which delivers received pushes to it.
     */
    fun sendPushCallback(pushCallback: PushCallback?) {
        LoggerImpl.i(Push.TAG, "[sendPushCallback]");
        PushConfig.sendReceivedPushWithCallback(pushCallback);
    }

    /**
     * Writes the same two keys that setForegroundPush and getForegroundPush use, setting both to
     * the same value.
     */
    fun setOperationOnRunning(isOn: Boolean) {
        LoggerImpl.i(Push.TAG, "[setOperationOnRunning] set value : $isOn")
        if(isOn) {
            Property.INSTANCE.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, "true")
            Property.INSTANCE.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, "true")
        } else {
            Property.INSTANCE.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, "false")
            Property.INSTANCE.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, "false")
        }
    }

    fun setOperationLocalPushOnRunning(isOn: Boolean) {
        LoggerImpl.i(Push.TAG, "[setOperationLocalPushOnRunning] set value : $isOn")
        if(isOn) {
            Property.INSTANCE.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, "true")
        } else {
            Property.INSTANCE.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, "false")
        }
    }

    fun setOperationRemotePushOnRunning(isOn: Boolean) {
        LoggerImpl.i(Push.TAG, "[setOperationRemotePushOnRunning] set value : $isOn")
        if(isOn) {
            Property.INSTANCE.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, "true")
        } else {
            Property.INSTANCE.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, "false")
        }
    }

    /**
     * Unset gives 1. Otherwise the check is a case-sensitive equals("true"), so a stored "TRUE"
     * gives 0 here, even though getForegroundPush's toBoolean reads it as enabled.
     */
    fun getOperationLocalPushOnRunning(): Int {
        LoggerImpl.i(Push.TAG, "[getOperationLocalPushOnRunning]")
        val useVib = Property.INSTANCE.getValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING)
        if(useVib == null || useVib.isEmpty()) {
            return 1
        }
        return if(Property.INSTANCE.getValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING).equals("true")) 1 else 0
    }

    /**
     * Same rule as the local variant, applied to the remote key.
     */
    fun getOperationRemotePushOnRunning(): Int {
        LoggerImpl.i(Push.TAG, "[getOperationRemotePushOnRunning]");
        val useVib = Property.INSTANCE.getValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING)
        if(useVib == null || useVib.isEmpty()) {
            return 1
        }
        return if(Property.INSTANCE.getValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING).equals("true")) 1 else 0
    }

    /**
     * Replaces any earlier receiver, and passing null clears it.
     */
    fun setC2SPushCallback(pushCallback: PushCallback?) {
        LoggerImpl.i(Push.TAG, "[setC2SPushCallback]");
        c2sPushCallback = pushCallback
    }
}
