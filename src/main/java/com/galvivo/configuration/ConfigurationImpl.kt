/*
 * Keeps one process-wide configuration object for the SDK: on first access it loads the
 * hive_config raw resource through readXmlToJSON and spreads its "properties" values into private
 * fields here, into the hivecore Configuration, the ui Configuration, Util and Logger. Getters and
 * setters mostly delegate to those holders. Setters that write into mapChangedByAPI make the
 * marked key immune to later calls of parseXmlConfigurationFile. The first parse runs from init,
 * before any setter can be reached, so the flags only shield values from re-parses. Launcher
 * arguments in parseArgConfigurationData go through the same setters. getProvidersFromHiveConfig
 * builds the login and tracker provider sections once and caches them, and migrateSdkv1PropData
 * copies values from older property stores into Property a single time.
 */
package com.galvivo.configuration

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import android.util.Log
import com.adjust.sdk.Adjust
import com.appsflyer.AppsFlyerLib
import com.daldavel.module.activeuser.ActiveUserProperties
import com.daldavel.module.manager.ModuleDataProperties
import com.daldavel.module.push.PropertyUtil
import com.facebook.FacebookSdk
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.PropertyManager
import com.galvivo.Configuration
import com.galvivo.Configuration.HIVEPermissionType
import com.galvivo.Configuration.HiveConfigType
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Network
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.permission.PermissionImpl
import com.galvivo.push.PushKeys
import com.galvivo.social.SocialKeys
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Configuration.HiveOrientation
import com.galvivo.ui.Resource
import com.galvivo.ui.Util
import com.galvivo.userengagement.DeferredDeeplinkActivity
import org.json.JSONArray
import org.json.JSONObject
import java.io.InputStream
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

/**
 * A Kotlin object, so the init block at the bottom runs on the first access to any member from
 * Kotlin or Java, and a static-context call such as Configuration.context must already be usable
 * at that moment.
 */
object ConfigurationImpl {

    /**
     * FB, AF, Adjust, Singular SDK 버전을 리턴
     */
    fun getReferenceSDKVersion(): String {
        // Facebook SDK version
        val facebookSdkVersion = FacebookSdk.getSdkVersion()
        // Builds one newline-separated text, one "name = version" line per SDK. The Facebook line
        // is left out when getSdkVersion returns null, and the text then starts with the next
        // section.
        var sdkVersionStr = if (facebookSdkVersion == null) "" else "Facebook SDK = ${facebookSdkVersion}\n"

        // Google Play Service SDK version
        try{
            // Any failure in this block drops only the Play Services line. A null metaData bundle
            // raises a NullPointerException and lands in the catch. A missing key makes getInt
            // return 0, which the version > 0 check then skips.
            val context = Configuration.context
            val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            val version = appInfo.metaData.getInt("com.google.android.gms.version")
            if(version > 0) {
                sdkVersionStr += "Google Play Service SDK = ${version}\n"
            }
        }catch(e: Exception){
        }

        // Singular SDK version
        runCatching {
            sdkVersionStr += "Singular SDK = 12.0.5\n"
        }

        // Adjust SDK version
        runCatching {
            // runCatching catches Throwable, so a NoClassDefFoundError from an Adjust or AppsFlyer
            // library absent at runtime drops only that line and does not fail the whole call.
            sdkVersionStr += "Adjust SDK = ${Adjust.getSdkVersion()}\n"
        }

        // Appsflyer SDK version
        runCatching {
            sdkVersionStr += "Appsflyer SDK = ${AppsFlyerLib.getInstance().sdkVersion}\n"
        }

        // Wechat SDK version
        runCatching {
            sdkVersionStr += "Wechat SDK = android 6.8.0"
        }

        // The WeChat line is appended last and without a trailing newline, so it closes the text.
        // When every other section is skipped, the result is that line alone.
        return sdkVersionStr
    }

    /**
     * Reports whether a class can be loaded by name. Only Exception is caught: a
     * ClassNotFoundException, or the NullPointerException from a null name, gives false. A
     * LinkageError, being an Error, still propagates.
     */
    private fun findClassForName(name: String?): Boolean {
        try {
            Class.forName(name)
            return true
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Get peppermint native version
     * @return
     */
    fun getPeppermintNativeVersion(): String {
        // Joins a fixed prefix with the version string reported by the hivecore Configuration.
        // Nothing is cached; each call asks the core again.
        return "Hive v." + com.prilerex.hivecore.Configuration.getSdkVersion()
    }

    /**
     * The getter carries another JVM name because getPeppermintInitAppId below already claims that
     * signature. The private setter means only setPeppermintInitAppId changes the value. It has no
     * ConfigKeys entry, so the file never sets it and toMap does not report it.
     */
    var peppermintInitAppId: String = ""
        @JvmName("peppermintInitAppIdProperty") get
        private set

    fun setPeppermintInitAppId(appId: String) {
        this.peppermintInitAppId = appId
    }

    fun getPeppermintInitAppId(): String {
        return this.peppermintInitAppId
    }

    /* flag set for value changed by API */
    private var mapChangedByAPI = mutableMapOf<String, Boolean>()

    /**
     * Seeds a false flag for every ConfigKeys value. The parse checks flags with == false, and a
     * key never seeded reads as null, which is not equal to false. Without this seeding every file
     * value would be skipped: for example, mapChangedByAPI["appId"] would be null and the file's
     * appId would never be applied.
     */
    private fun resetTableForChangedValueByAPI() {

        mapChangedByAPI.clear()
        for (key in ConfigKeys.values()) {
            mapChangedByAPI[key.value] = false
        }

    }

    /**
     * The "properties" object of the last successful parse. It stays an empty JSONObject until
     * then, and each successful parse replaces it as a whole. setProvidersWithTracker edits its
     * "providers" child in place.
     */
    private var hiveConfigProperties: JSONObject = JSONObject()
    /**
     * Computed once, on the first getProviderFromHiveConfig call. When the file has a "providers"
     * object, the cache is that same instance, so later in-place edits to it show through. A later
     * parse that swaps hiveConfigProperties, or a setter that changes a field used by the fallback
     * builder, is not reflected.
     */
    private val hiveConfigProviders by lazy { getProvidersFromHiveConfig() }

    /**
     * Writes through to the core, then flags the key so a later file parse keeps this value
     * instead of the file's appId.
     */
    fun setAppId(appId: String) {
        com.prilerex.hivecore.Configuration.setAppId(appId)
        mapChangedByAPI[ConfigKeys.APP_ID.value] = true
    }

    fun getAppId(): String {
        return com.prilerex.hivecore.Configuration.getAppId()
    }

    fun setZone(zoneType: com.prilerex.hivecore.Configuration.ZoneType) {
        com.prilerex.hivecore.Configuration.setZone(zoneType)
        mapChangedByAPI[ConfigKeys.ZONE.value] = true
    }

    fun getZone(): com.prilerex.hivecore.Configuration.ZoneType {
        return com.prilerex.hivecore.Configuration.getZone()
    }

    /**
     * The new id is stored in the core before the two analytics calls, so both logs are built
     * after the change. The funnel log needs AuthV4 to be set up. The server-select log needs a
     * non-empty vid on the current account. Either condition can hold without the other.
     */
    fun setServerId(serverId: String) {
        com.prilerex.hivecore.Configuration.setServerId(serverId)
        mapChangedByAPI[ConfigKeys.SERVER_ID.value] = true
        // For Analytics
        if (AuthV4Impl.isSetup()) {
            AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SELECT_SERVER)
        }

        // A null or empty vid skips the login log. Account state comes from HiveLifecycle, not
        // from this object.
        val vid = HiveLifecycle.getAccount().vid
        if (!vid.isNullOrEmpty()) {
            AnalyticsImpl.sendLoginServerSelectLog()
        }
    }

    fun getServerId(): String {
        return com.prilerex.hivecore.Configuration.getServerId()
    }

    /**
     * Has no public setter. Only the file parse assigns it, and because QQAPP_ID is never flagged,
     * every parse reads it again. A missing key keeps the current value.
     */
    private var _qqAppId: String = ""
    fun getQQAppId(): String {
        return _qqAppId
    }

    private var _vkAppId: String = ""
    /**
     * Same pattern as the other app-id setters: a private field here plus a flag that stops the
     * parse from overwriting it. getProvidersFromHiveConfig reads the field only when it first
     * builds its fallback.
     */
    fun setVKAppId(appId: String) {
        this._vkAppId = appId
        mapChangedByAPI[ConfigKeys.VKAPP_ID.value] = true
    }

    fun getVKAppId(): String {
        return _vkAppId
    }

    private var _wechatAppId: String = ""
    fun setWechatAppId(appId: String) {
        this._wechatAppId = appId
        mapChangedByAPI[ConfigKeys.WECHATAPP_ID.value] = true
    }

    fun getWechatAppId(): String {
        return _wechatAppId
    }

    private var _wechatAppSecret: String = ""
    fun setWechatAppSecret(value: String) {
        this._wechatAppSecret = value
        mapChangedByAPI[ConfigKeys.WECHATAPP_SECRET.value] = true
    }

    fun getWechatAppSecret(): String {
        return _wechatAppSecret
    }

    private var _wechatPaymentKey: String = ""
    fun setWechatPaymentKey(key: String) {
        this._wechatPaymentKey = key
        mapChangedByAPI[ConfigKeys.WECHATPAYMENT_KEY.value] = true
    }

    fun getWechatPaymentKey(): String {
        return _wechatPaymentKey
    }

    private var _googleServerClientId: String = ""
    fun setGoogleServerClientId(value: String) {
        this._googleServerClientId = value
        mapChangedByAPI[ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value] = true
    }

    fun getGoogleServerClientId(): String {
        return _googleServerClientId
    }

    /**
     * Replaces one provider's settings inside the parsed "providers" object with a provisioned
     * JSON text. Null or empty data returns before anything changes. Unparsable data is logged and
     * still written as an empty object. For example, ("Adjust", "{bad") leaves providers.Adjust as
     * {}.
     */
    fun setProvidersWithTracker(serviceName: String, trackerData: String?) {
        if (TextUtils.isEmpty(trackerData)) {
            LoggerImpl.d("setProvidersWithTracker, data is empty")
            return
        }
        var trackerSettingsJson = JSONObject()
        try {
            trackerSettingsJson = JSONObject(trackerData)
        } catch (e: Exception) {
            LoggerImpl.d("setProvidersWithTracker, json parse exception : $e")
        }
        try {
            // When the file has no "providers" object, optJSONObject returns null and the put
            // throws. The exception is caught and only logged.
            // The provision's settings take the place of the file's entry, whatever its case.
            val providers = hiveConfigProperties.optJSONObject("providers")
            // The matching keys are collected with toList before any removal, so the keys()
            // iterator is not walked while entries are deleted. Example: the file holds "adjust"
            // and the call uses "Adjust", so "adjust" is removed and "Adjust" is put.
            providers.keys().asSequence().filter { it.equals(serviceName, ignoreCase = true) }.toList().forEach { providers.remove(it) }
            providers.put(serviceName, trackerSettingsJson)
            LoggerImpl.d("setProvidersWithTracker, rewrite tracker settings($serviceName) : $trackerSettingsJson")
        } catch (e: Exception) {
            LoggerImpl.d("setProvidersWithTracker, set rewrite tracker exception : $e")
        }
    }

    private var _signInAppleServiceId: String = ""
    fun setSignInAppleServiceId(value: String) {
        _signInAppleServiceId = value
        mapChangedByAPI[ConfigKeys.SIGN_IN_APPLE_SERVICE_ID.value] = true
    }

    fun getSignInAppleServiceId(): String {
        return _signInAppleServiceId
    }

    /**
     * Read-only here; the value is owned and decided by the hivecore Configuration.
     */
    fun getAndroidOnPc(): Boolean {
        return com.prilerex.hivecore.Configuration.getAndroidOnPc()
    }

    fun setHiveCommunityUrl(value: String) {
        com.prilerex.hivecore.Configuration.setHiveCommunityUrl(value)
        mapChangedByAPI[ConfigKeys.HIVE_COMMUNITY_URL.value] = true
    }

    fun getHiveCommunityUrl(): String {
        return com.prilerex.hivecore.Configuration.getHiveCommunityUrl()
    }

    fun getProvidersFromHiveConfig(): JSONObject {
        val jsonObject = hiveConfigProperties.optJSONObject("providers") ?: JSONObject().apply {
            // SDKV1 migration 처리
            try {
                // The facebook entry is always put, as an empty object when getFacebookPermissions
                // is null. Example: ["email", "public_profile"] becomes
                // {"permissions":{"permission":[{"@name":"email"},{"@name":"public_profile"}]}}.
                val prop = JSONObject().apply {
                    // permissions
                    getFacebookPermissions()?.let { items ->
                        put("permissions", JSONObject().apply {
                            put("permission", JSONArray().apply {
                                for (i in items) {
                                    put(JSONObject().apply {
                                        // <permission name="">
                                        put("@name", i)
                                    })
                                }
                            })
                        })
                    }
                }

                // <facebook>
                put("facebook", prop)
            } catch (e: Exception) { }

            // GOOGLE
            try {
                // These entries read the current fields, which are empty strings when neither the
                // file nor a setter filled them. The entries are still added. Because the result
                // is cached through hiveConfigProviders, setter calls after the first lookup do
                // not reach it.
                val prop = JSONObject().apply {
                    put("@serverClientId", getGoogleServerClientId())
                }
                // <google serverClientId="xxxx" />
                put("google", prop)
            } catch (e: Exception) { }

            // WECHAT
            try {
                val prop = JSONObject().apply {
                    put("@id", getWechatAppId())
                    put("@secret", getWechatAppSecret())
                    put("@paymentKey", getWechatPaymentKey())
                }
                // <wechat id="" secret="" paymentKey="" />
                put("wechat", prop)
            } catch (e: Exception) { }

            // QQ
            try {
                val prop = JSONObject().apply {
                    put("@id", getQQAppId())
                }
                // <qq id="xxxxx" />
                put("qq", prop)

            } catch (e: Exception) { }

            // VK
            try {
                val prop = JSONObject().apply {
                    put("@id", getVKAppId())
                }
                // <vk id="xxxxx" />
                put("vk", prop)

            } catch (e: Exception) { }

            // SignInWithApple
            try {
                val prop = JSONObject().apply {
                    put("@serviceid", getSignInAppleServiceId())
                }
                // <signinwithapple serviceid="app.account.xxx" />
                put("signinwithapple", prop)
            } catch (e: Exception) { }

            // Tracker
            hiveConfigProperties.optJSONObject("trackers")?.let {
                // Only an array under "tracker" is walked here. A lone tracker object that is not
                // wrapped in an array adds nothing on this path.
                it.optJSONArray("tracker")?.also {
                    for (i in 0 until it.length()) {
                        try {
                            val item = it.optJSONObject(i)

                            if (item != null) {
                                // getString throws when "@name" is missing. The per-item try skips
                                // that tracker and keeps the rest. A tracker whose name equals an
                                // earlier key replaces that entry, because put overwrites.
                                item.getString("@name")?.also {
                                    put(it, item)
                                }
                            }
                        } catch (e: Exception) { }
                    }
                }
            }

            // Logged with an indent of 4 so the nested structure stays readable in the log.
            LoggerImpl.iL("getProvidersFromHiveConfig migration : \n${this.toString(4)}")
        }

        return jsonObject

    }

    /**
     * Matches the provider name without regard to case. For example, "Facebook" finds the key
     * "facebook". Because forEach is inline, the return inside the lambda leaves the whole
     * function with the first match. A matching key whose value is not an object throws in
     * getJSONObject, is swallowed, and falls through to the error log and an empty object.
     */
    fun getProviderFromHiveConfig(providerName: String): JSONObject {
        val jsonObject = hiveConfigProviders

        try {
            jsonObject.keys().forEach { key ->
                if (key.equals(providerName, ignoreCase = true)) {
                    return jsonObject.getJSONObject(key).also {
                        LoggerImpl.iL("[getProviderFromHiveConfig] - $key : \n${it.toString(4)}")
                    }
                }
            }
        } catch (e: Exception) { }
        LoggerImpl.e("[getProviderFromHiveConfig] - not exist '$providerName'")
        return JSONObject()
    }

    /**
     * The getter reads only the general log switch, while the setter changes both the core and the
     * general switch. The flag keeps a later parse from resetting them.
     */
    var useLog: Boolean
        get() = Logger.getLogEnable()
        set(useLog) {
            Logger.setCoreLogEnable(useLog)
            Logger.setLogEnable(useLog)
            mapChangedByAPI[ConfigKeys.USE_LOG.value] = true
        }

    fun setAgeGateU13(value: Boolean) {
        com.prilerex.hivecore.Configuration.setAgeGateU13(value)
        mapChangedByAPI[ConfigKeys.AGE_GATE_U13.value] = true
    }

    /**
     * A blank key, or a key absent from the hardware-id map, falls back to the configured flag.
     * Otherwise the stored value is inverted, and null counts as false. Example: {"k": true} gives
     * false; {"k": false} or {"k": null} gives true.
     */
    fun getAgeGateU13(hwIdsKey: String): Boolean {
        val hwIds = Android.getHwIds()
        val ageGateU13 = if (hwIdsKey.isBlank() || !(hwIds.containsKey(hwIdsKey))) {
                getAgeGateU13()
            } else {
                !(hwIds.get(hwIdsKey) ?: false)
            }
        return ageGateU13
    }

    fun getAgeGateU13(): Boolean {
        return com.prilerex.hivecore.Configuration.getAgeGateU13()
    }

    /**
     * Defaults to false here and in the parse, so an absent file key and no setter call give the
     * same result.
     */
    private var _exitEventEnabled: Boolean = false
    fun setExitEventEnabled(value: Boolean) {
        this._exitEventEnabled = value
        mapChangedByAPI[ConfigKeys.EXIT_EVENT_ENABLED.value] = true
    }

    fun getExitEventEnabled(): Boolean {
        return _exitEventEnabled
    }

    fun setSystemUI(value: Int) {
        Util.setSystemUI(value)
        mapChangedByAPI[ConfigKeys.SYSTEM_UI.value] = true
    }

    /**
     * Clamps a negative value from Util to 0, so -1 is reported as 0. toMap reads Util directly
     * and can therefore report the negative value.
     */
    fun getSystemUI(): Int {
        val systemUI = Util.getSystemUI()
        return if (systemUI < 0) 0 else systemUI
    }

    /**
     * The value type depends on the source. The file parse stores a Boolean for SDWRITE, while
     * parseArgConfigurationData stores the String "true" or "false". Readers have to handle both.
     */
    private var _permissions: Map<HIVEPermissionType, Any> = mutableMapOf()
    fun getPermissions(): Map<HIVEPermissionType, Any> {
        return _permissions
    }

    fun setPermissions(value: Map<HIVEPermissionType, Any> = mutableMapOf()) {
        this._permissions = value
        mapChangedByAPI[ConfigKeys.PERMISSIONS.value] = true
    }

    fun setCompany(value: String) {
        com.prilerex.hivecore.Configuration.setCompany(value)
        mapChangedByAPI[ConfigKeys.COMPANY.value] = true
    }

    fun getCompany(): String {
        return com.prilerex.hivecore.Configuration.getCompany()
    }

    fun setCompanyIndex(value: Int) {
        com.prilerex.hivecore.Configuration.setCompanyIndex(value)
        mapChangedByAPI[ConfigKeys.COMPANY_INDEX.value] = true
    }

    fun getCompanyIndex(): Int {
        return com.prilerex.hivecore.Configuration.getCompanyIndex()
    }

    fun setHttpConnectTimeout(value: Int) {
        com.prilerex.hivecore.Configuration.setConnectTimeoutSeconds(value)
        mapChangedByAPI[ConfigKeys.HTTP_CONNECT_TIMEOUT.value] = true
    }

    fun getHttpConnectTimeout(): Int {
        return com.prilerex.hivecore.Configuration.getConnectTimeoutSeconds()
    }

    fun setHttpReadTimeout(value: Int) {
        com.prilerex.hivecore.Configuration.setReadTimeoutSeconds(value)
        mapChangedByAPI[ConfigKeys.HTTP_READ_TIMEOUT.value] = true
    }

    fun getHttpReadTimeout(): Int {
        return com.prilerex.hivecore.Configuration.getReadTimeoutSeconds()
    }

    /**
     * 50 is also the parse default, so the value is 50 whether the file omits the key or the
     * object is used before any parse.
     */
    private var _maxGameLogSize: Int = 50
    fun setMaxGameLogSize(value: Int) {
        this._maxGameLogSize = value
        mapChangedByAPI[ConfigKeys.MAX_GAMELOG_SIZE.value] = true
    }

    fun getMaxGameLogSize(): Int {
        return _maxGameLogSize
    }

    /**
     * Held by reference. The parse may assign the array from the parsed JSON, so changes to that
     * array show up here.
     */
    private var trackersJsonArray: JSONArray = JSONArray()
    fun setTrackers(value: JSONArray) {
        this.trackersJsonArray = value
        mapChangedByAPI[ConfigKeys.TRACKERS.value] = true
    }

    fun getTrackers(): JSONArray {
        return trackersJsonArray
    }

    /**
     * Null means the file has no facebookPermissions key. An empty list means the key exists but
     * yields no values. getProvidersFromHiveConfig treats both as an empty facebook entry.
     */
    private var _facebookPermissions: List<String>? = null
    fun setFacebookPermissions(value: List<String>?) {
        this._facebookPermissions = value
        mapChangedByAPI[ConfigKeys.FACEBOOK_PERMISSIONS.value] = true
    }

    fun getFacebookPermissions(): List<String>? {
        return _facebookPermissions
    }

    /**
     * Not flagged and not read from the file. The core alone holds the value.
     */
    fun setHiveCountry(value: String) {
        com.prilerex.hivecore.Configuration.setHiveCountry(value)
    }

    fun getHiveCountry(): String {
        return com.prilerex.hivecore.Configuration.getHiveCountry()
    }

    fun setHiveTimeZone(value: JSONObject) {
        com.prilerex.hivecore.Configuration.setTimezone(value)
    }

    fun getHiveTimeZone(): JSONObject {
        return com.prilerex.hivecore.Configuration.getTimezone()
    }

    fun getModuleVersion(): String {
        return com.prilerex.hivecore.Configuration.getInterfaceVersion()
    }

    /**
     * Pass-through to AnalyticsImpl. None of the analytics limits are flagged, read from the file
     * or reported by toMap.
     */
    fun setAnalyticsSendLimit(value: Int) {
        AnalyticsImpl.setAnalyticsSendLimit(value)
    }

    fun getAnalyticsSendLimit(): Int {
        return AnalyticsImpl.getAnalyticsSendLimit()
    }

    fun setAnalyticsQueueLimit(value: Int) {
        AnalyticsImpl.setAnalyticsQueueLimit(value)
    }

    fun getAnalyticsQueueLimit() : Int {
        return AnalyticsImpl.getAnalyticsQueueLimit()
    }

    fun setAnalyticsSendCycleSeconds(value: Float) {
        AnalyticsImpl.setAnalyticsSendCycleSeconds(value)
    }

    fun getAnalyticsSendCycleSeconds() : Float {
        return AnalyticsImpl.getAnalyticsSendCycleSeconds()
    }

    fun setHiveOrientation(value: HiveOrientation) {
        com.galvivo.ui.Configuration.hiveOrientation = value
        mapChangedByAPI[ConfigKeys.HIVE_ORIENTATION.value] = true
    }

    fun getHiveOrientation(): HiveOrientation {
        return com.galvivo.ui.Configuration.hiveOrientation
    }

    fun setAuthV1Agreement(value: Boolean) {
        com.galvivo.ui.Configuration.authV1Agreement = value
        mapChangedByAPI[ConfigKeys.AUTH_V1_AGREEMENT.value] = true
    }

    fun getAuthV1Agreement(): Boolean {
        return com.galvivo.ui.Configuration.authV1Agreement
    }

    private var _hivePermissionViewOn = true
    fun setHivePermissionViewOn(value: Boolean) {
        _hivePermissionViewOn = value

        // 권한 안내 화면이 이미 표시된 적이 있으면 항상 켜 둔다.
        if (!TextUtils.isEmpty(Property.INSTANCE.getValue(AuthKeys.PERMISSION_VIEW_PAGE_SHOWN))) {
            _hivePermissionViewOn = true
        }
        // The flag is set even when the stored value was forced to true, so a later parse keeps
        // the forced value.
        mapChangedByAPI[ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value] = true
    }

    fun getHivePermissionViewOn(): Boolean {
        return _hivePermissionViewOn
    }

    fun getPermissionViewData(language: com.prilerex.hivecore.Configuration.HIVELanguage): Permission.PermissionViewData {
        return PermissionImpl.getPermissionViewData(language)
    }

    fun getHiveLanguage(): String {
        return com.prilerex.hivecore.Configuration.getGameLanguage()
    }

    /**
     * Internal callers pass true so the language is not marked as set by the app. A null language
     * is stored as an empty string.
     */
    fun setHiveLanguage(gameLanguage: String?, internalCalled: Boolean) {
        if (internalCalled == false) {
            mapChangedByAPI[ConfigKeys.GAME_LANGUAGE.value] = true
        }
        com.prilerex.hivecore.Configuration.setGameLanguage(gameLanguage?:"")
    }

    fun setHiveCertificationKey(value: String) {
        com.prilerex.hivecore.Configuration.setHiveCertificationKey(value)
    }

    fun getHiveCertificationKey(): String {
        return com.prilerex.hivecore.Configuration.getHiveCertificationKey()
    }

    /**
     * Applies the new theme style to the most recent activity at once. Forcing the style to true
     * overwrites attributes the theme already set. When no activity is initialized, only the
     * stored value changes and the style is picked up from hiveTheme later.
     */
    fun setHiveTheme(value: com.galvivo.ui.Configuration.HiveTheme) {
        com.galvivo.ui.Configuration.hiveTheme = value
        if (HiveActivity.isActivityInitialized()) {
            HiveActivity.getRecentActivity().apply {
                val hiveStyleId = Resource.getHiveStyleId(this)
                this.getTheme().applyStyle(hiveStyleId, true)
            }
        }
    }

    fun getHiveTheme(): com.galvivo.ui.Configuration.HiveTheme {
        return com.galvivo.ui.Configuration.hiveTheme
    }

    /**
     * Writes straight into the hivecore Configuration and leaves this object's fields and flags
     * unchanged. For example, googleServerClientId here does not update _googleServerClientId.
     * Types without a branch are ignored.
     */
    fun setConfigurations(configType: HiveConfigType, value: String) {
        when (configType) {
            HiveConfigType.googleServerClientId -> com.prilerex.hivecore.Configuration.setGoogleServerClientId(value)
            HiveConfigType.wechatSecret -> com.prilerex.hivecore.Configuration.setWechatSecret(value)
            HiveConfigType.wechatPaymentKey -> com.prilerex.hivecore.Configuration.setWechatPaymentKey(value)
            HiveConfigType.adjustKey -> com.prilerex.hivecore.Configuration.setAdjustKey(value)
            HiveConfigType.adjustSecretId -> com.prilerex.hivecore.Configuration.setAdjustSecretId(value)
            HiveConfigType.adjustInfo1 -> com.prilerex.hivecore.Configuration.setAdjustInfo1(value)
            HiveConfigType.adjustInfo2 -> com.prilerex.hivecore.Configuration.setAdjustInfo2(value)
            HiveConfigType.adjustInfo3 -> com.prilerex.hivecore.Configuration.setAdjustInfo3(value)
            HiveConfigType.adjustInfo4 -> com.prilerex.hivecore.Configuration.setAdjustInfo4(value)
            HiveConfigType.singularKey -> com.prilerex.hivecore.Configuration.setSingularKey(value)
            HiveConfigType.appsflyerKey -> com.prilerex.hivecore.Configuration.setAppsflyerKey(value)
            else -> {}
        }
    }

    /**
     * Uses the cached metadata unless forceReload is set or nothing is cached yet. In both paths a
     * missing key, or a JSON null whose toString is "null", gives "". Example: cache {"a": 1}
     * returns "1" for "a" and "" for "b". The cached path reports a newly constructed ResultAPI.
     */
    fun getMetaData(key: String, forceReload: Boolean, listener: Configuration.GetMetaDataListener) {
        val metaData = com.prilerex.hivecore.Configuration.getMetaData()
        if (!forceReload && metaData != null) {
            LoggerImpl.i("ConfigurationImpl.getMetaData() not call server API")
            var ret = metaData?.opt(key)?.toString()?.let {
                if (it.equals("null")) {
                    null
                } else {
                    it
                }
            } ?: ""
            listener.onGetMetaData(ResultAPI(), ret)
        } else {
            LoggerImpl.i("ConfigurationImpl.getMetaData() call server API")
            AuthV4Network.Provision.getMetadataInitInteraction { result, _ ->
                val value = com.prilerex.hivecore.Configuration.getMetaData()?.opt(key)?.toString()?.let {
                    if (it == "null") null else it
                } ?: ""
                // The value is read from the core after the request finishes, whatever the result.
                // A failed request therefore still passes along any earlier cached value, and the
                // caller must look at result to tell the two cases apart.
                listener.onGetMetaData(result, value)
            }
        }
    }

    /**
     * Error is caught as well as Exception, so a NoClassDefFoundError or a failing static
     * initializer also gives false. Class.forName also initializes the class when it is found.
     */
    fun canAccessGoogleGamesV2(): Boolean {
        try {
            Class.forName("com.google.android.gms.games.PlayGames")
            LoggerImpl.i("ConfigurationImpl.canAccessGoogleGamesV2() true")
            return true
        } catch (e: Error) {
            LoggerImpl.i("ConfigurationImpl.canAccessGoogleGamesV2() error : $e")
        } catch (e: Exception) {
            LoggerImpl.i("ConfigurationImpl.canAccessGoogleGamesV2() exception : $e")
        }
        return false
    }

    /**
     * Uses the shared Configuration.context and the raw resource named hive_config. It can be
     * called again after init, and flagged keys then keep their set values.
     */
    fun parseXmlConfigurationFile(): Boolean {
        return parseXmlConfigurationFile(Configuration.context, "hive_config")
    }

    /**
     * Each early return leaves hiveConfigProperties and every setting untouched. Log.e is used so
     * these messages appear even while the SDK logger is off.
     */
    private fun parseXmlConfigurationFile(context: Context?, filename: String): Boolean {

        if (context == null) {
            Log.e("Hive", "context is null, Call to com.galvivo.Configuration.setContext() on Activity.onCreate()")
            return false
        }

        val stream: InputStream? = Resource.openRawResource(context, filename)
        if (stream == null) {
            Log.e("Hive", "$filename file not found!")
            return false
        }

        val config = Resource.readXmlToJSON(stream)

        if (config == null) {
            Log.e("Hive", "hive_config.xml file is invalid format!")
            return false
        }

        try{
            // A file without a "properties" object throws here, and the catch returns false. When
            // a later step throws instead, the values applied before it stay in place.
            config.getJSONObject("properties").also {
                LoggerImpl.dL("Hive", "[hiveConfigProperties] : \n${it.toString(4)}")
                hiveConfigProperties = it
                // tracker provider 통합 및 provision 정보 우선 적용
                setProvidersWithTracker("Singular", Property.INSTANCE.getValue("trackerSDKV1Singular"))
                setProvidersWithTracker("Adjust", Property.INSTANCE.getValue("trackerSDKV1Adjust"))
                setProvidersWithTracker("AppsFlyer", Property.INSTANCE.getValue("trackerSDKV1AppsFlyer"))

                // The current appId is the default, so a file without the key leaves the value
                // unchanged.
                if(mapChangedByAPI[ConfigKeys.APP_ID.value] == false){
                    com.prilerex.hivecore.Configuration.setAppId(it.optString(ConfigKeys.APP_ID.value, getAppId()))
                }

                if(mapChangedByAPI[ConfigKeys.ZONE.value] == false){
                    // The text is upper-cased with Locale.US and looked up by constant name; for
                    // example, "sandbox" becomes SANDBOX. A value whose upper-case form names no
                    // constant throws IllegalArgumentException. The outer catch then returns false
                    // and skips every key after this one.
                    com.prilerex.hivecore.Configuration.setZone(enumValueOf(it.optString(ConfigKeys.ZONE.value, com.prilerex.hivecore.Configuration.ZoneType.REAL.value).uppercase(Locale.US)))
                }

                if(mapChangedByAPI[ConfigKeys.USE_LOG.value] == false){
                    val logEnabled = it.optBoolean(ConfigKeys.USE_LOG.value, false)
                    Logger.setCoreLogEnable(logEnabled)
                    Logger.setLogEnable(logEnabled)
                }

                // Writes the core's current value back to itself. No file key is read for the age
                // gate.
                if(mapChangedByAPI[ConfigKeys.AGE_GATE_U13.value] == false){
                    com.prilerex.hivecore.Configuration.setAgeGateU13(this.getAgeGateU13())
                }

                if(mapChangedByAPI[ConfigKeys.SERVER_ID.value] == false){
                    // The file key is "_serverId". A missing key stores "". Writing to the core
                    // directly skips the analytics logs that setServerId sends.
                    com.prilerex.hivecore.Configuration.setServerId(it.optString(ConfigKeys.SERVER_ID.value, ""))
                }

                if(mapChangedByAPI[ConfigKeys.PERMISSIONS.value] == false){
                    // SDWRITE starts as false and becomes true only for the text "true". optString
                    // turns a JSON boolean true into "true" as well. Any other value, or a missing
                    // permissions object, leaves false.
                    _permissions = HashMap<HIVEPermissionType, Any>().apply{
                        put(HIVEPermissionType.SDWRITE, false)
                        it.optJSONObject(ConfigKeys.PERMISSIONS.value)?.let {
                            val value = it.optString(HIVEPermissionType.SDWRITE.value, "false")
                            put(HIVEPermissionType.SDWRITE, "true" == value)
                        }
                    }
                }

                if(mapChangedByAPI[ConfigKeys.COMPANY.value] == false){
                    com.prilerex.hivecore.Configuration.setCompany(it.optString(ConfigKeys.COMPANY.value, "C2S"))
                }

                if(mapChangedByAPI[ConfigKeys.COMPANY_INDEX.value] == false){
                    com.prilerex.hivecore.Configuration.setCompanyIndex(it.optInt(ConfigKeys.COMPANY_INDEX.value, 1))
                }

                if(mapChangedByAPI[ConfigKeys.HIVE_ORIENTATION.value] == false){
                    val stringHiveOrientation = it.optString(ConfigKeys.HIVE_ORIENTATION.value)
                    // optString gives "" when the key is absent, and getEnum decides what that
                    // maps to.
                    com.galvivo.ui.Configuration.hiveOrientation = HiveOrientation.getEnum(stringHiveOrientation)
                }

                if(mapChangedByAPI[ConfigKeys.AUTH_V1_AGREEMENT.value] == false){
                    com.galvivo.ui.Configuration.authV1Agreement = it.optBoolean(ConfigKeys.AUTH_V1_AGREEMENT.value, true)
                }

                if(mapChangedByAPI[ConfigKeys.HTTP_CONNECT_TIMEOUT.value] == false){
                    // Defaults of 10 seconds to connect and 15 seconds to read apply when the file
                    // omits the keys.
                    com.prilerex.hivecore.Configuration.setConnectTimeoutSeconds(it.optInt(ConfigKeys.HTTP_CONNECT_TIMEOUT.value, 10))
                }

                if(mapChangedByAPI[ConfigKeys.HTTP_READ_TIMEOUT.value] == false){
                    com.prilerex.hivecore.Configuration.setReadTimeoutSeconds(it.optInt(ConfigKeys.HTTP_READ_TIMEOUT.value, 15))
                }

                if(mapChangedByAPI[ConfigKeys.MAX_GAMELOG_SIZE.value] == false){
                    _maxGameLogSize = it.optInt(ConfigKeys.MAX_GAMELOG_SIZE.value, 50)
                }

                if(mapChangedByAPI[ConfigKeys.EXIT_EVENT_ENABLED.value] == false){
                    _exitEventEnabled = it.optBoolean(ConfigKeys.EXIT_EVENT_ENABLED.value, false)
                }

                if(mapChangedByAPI[ConfigKeys.FACEBOOK_PERMISSIONS.value] == false){
                    run {
                        val obj = it.optJSONObject(ConfigKeys.FACEBOOK_PERMISSIONS.value)
                        // Key absent gives null. Key present but not an object gives an empty
                        // list. An array under "value" gives each item. A single "value" gives a
                        // one-item list; for example, {"value": "email"} gives ["email"].
                        if(!it.has(ConfigKeys.FACEBOOK_PERMISSIONS.value)){
                            _facebookPermissions = null
                        }else{
                            val perms: ArrayList<String> = ArrayList()
                            obj?.also {
                                // Inside apply, it still refers to obj from the enclosing also, so
                                // the single-value fallback reads the permissions object.
                                val ar: JSONArray = it.optJSONArray("value") ?: JSONArray().apply {
                                    if (it.has("value")) {
                                        put(it.optString("value"))
                                    }
                                }
                                for (i in 0 until ar.length()) {
                                    perms.add(ar.optString(i))
                                }
                            }
                            _facebookPermissions = perms
                        }
                    }
                }

                if(mapChangedByAPI[ConfigKeys.TRACKERS.value] == false){
                    run {
                        val obj = it.optJSONObject(ConfigKeys.TRACKERS.value)
                        obj?.also{
                            // Takes "tracker" as an array, or wraps a single tracker object into a
                            // one-item array. Without either, the current trackers are kept.
                            val arr: JSONArray ? = obj.optJSONArray(ConfigKeys.TRACKER.value)
                            if (arr != null) {
                                trackersJsonArray = arr
                            } else {
                                if (obj.has(ConfigKeys.TRACKER.value)) {
                                    trackersJsonArray = JSONArray().apply {
                                        put(obj.optJSONObject(ConfigKeys.TRACKER.value))
                                    }
                                }
                            }
                        }
                    }
                }

                if(mapChangedByAPI[ConfigKeys.QQAPP_ID.value] == false){
                    // The current field is the default, so a missing key keeps a value set
                    // earlier.
                    _qqAppId = Android.jsonOptString(it, ConfigKeys.QQAPP_ID.value, getQQAppId())
                }

                if(mapChangedByAPI[ConfigKeys.VKAPP_ID.value] == false){
                    _vkAppId = Android.jsonOptString(it, ConfigKeys.VKAPP_ID.value, getVKAppId())
                }

                if(mapChangedByAPI[ConfigKeys.WECHATAPP_ID.value] == false){
                    _wechatAppId = Android.jsonOptString(it, ConfigKeys.WECHATAPP_ID.value, getWechatAppId())
                }

                if(mapChangedByAPI[ConfigKeys.WECHATAPP_SECRET.value] == false){
                    _wechatAppSecret = Android.jsonOptString(it, ConfigKeys.WECHATAPP_SECRET.value, getWechatAppSecret())
                }

                if(mapChangedByAPI[ConfigKeys.WECHATPAYMENT_KEY.value] == false){
                    _wechatPaymentKey = Android.jsonOptString(it, ConfigKeys.WECHATPAYMENT_KEY.value, getWechatPaymentKey())
                }

                if(mapChangedByAPI[ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value] == false){
                    _googleServerClientId = Android.jsonOptString(it, ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value, getGoogleServerClientId())
                }

                if (mapChangedByAPI[ConfigKeys.SIGN_IN_APPLE_SERVICE_ID.value] == false){
                    _signInAppleServiceId = Android.jsonOptString(it, ConfigKeys.SIGN_IN_APPLE_SERVICE_ID.value, getSignInAppleServiceId())
                }

                if(mapChangedByAPI[ConfigKeys.SYSTEM_UI.value] == false){
                    // A missing key writes 0 to Util and replaces any earlier value.
                    Util.setSystemUI(it.optInt(ConfigKeys.SYSTEM_UI.value, 0))
                }

                if(mapChangedByAPI[ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value] == false){
                    // Assigns the field directly. The rule in setHivePermissionViewOn that forces
                    // true once the view page was shown is not applied on this path.
                    _hivePermissionViewOn = it.optBoolean(ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value, true)
                }

                if (mapChangedByAPI[ConfigKeys.HIVE_COMMUNITY_URL.value] == false) {
                    com.prilerex.hivecore.Configuration.setHiveCommunityUrl(Android.jsonOptString(it, ConfigKeys.HIVE_COMMUNITY_URL.value, getHiveCommunityUrl()))
                }
            }

        } catch (e: Exception) {
            // False reports the failure, but the keys applied before the exception remain in
            // effect.
            e.printStackTrace()
            return false
        }
        return true
    }

    /**
     * Applies launcher-provided JSON through the public setters, so every applied key is also
     * flagged and survives later file parses. Absent keys change nothing. The context is only
     * checked for null.
     */
    fun parseArgConfigurationData(context: Context?, argJsonData: JSONObject): Boolean {
        Log.e("Hive", "ConfigurationImpl parseArgConfigurationData")

        if (context == null) {
            Log.e("Hive", "context is null, Call to com.galvivo.Configuration.setContext() on Activity.onCreate()")
            return false
        }

        try {
            Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, parse data start")
            // Only true has an effect: it turns on the general log. false, or a missing key,
            // leaves logging as it is, and the core log switch is not touched.
            if (argJsonData.has("showLog")) {
                if (argJsonData.optBoolean("showLog")) { // Default : false
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, showLog true")
                    Logger.setLogEnable(true)
                }
            }
            if (argJsonData.has("useSandbox")) {
                if (argJsonData.optBoolean("useSandbox")) { // 개발환경 사용
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, useSandbox")
                    setZone(com.prilerex.hivecore.Configuration.ZoneType.SANDBOX)
                } else {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, useLive")
                    setZone(com.prilerex.hivecore.Configuration.ZoneType.REAL)
                }

            }
            // Empty appId, serverId or gameLanguage values are ignored, so the file or earlier
            // values stay.
            if (argJsonData.has("appId")) {
                if (!argJsonData.optString("appId").isNullOrEmpty()) {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, appId")
                    setAppId(argJsonData.optString("appId"))
                }
            }
            // Stores the permission as the String "true" or "false", unlike the Boolean the file
            // parse stores. The new map replaces the whole permissions map.
            if (argJsonData.has("permissionWriteExternalStorage")) {
                val permissions: MutableMap<HIVEPermissionType, String> = HashMap()
                if (argJsonData.optBoolean("permissionWriteExternalStorage")) {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, permissionWriteExternalStorage true")
                    permissions.put(HIVEPermissionType.SDWRITE, "true")
                } else {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, permissionWriteExternalStorage false")
                    permissions.put(HIVEPermissionType.SDWRITE, "false")
                }
                setPermissions(permissions)
            }
            if (argJsonData.has("serverId")) {
                if (!argJsonData.optString("serverId").isNullOrEmpty()) {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, serverId : ${argJsonData.optString("serverId")}")
                    setServerId(argJsonData.optString("serverId"))
                }
            }
            if (argJsonData.has("gameLanguage")) {
                if (!argJsonData.optString("gameLanguage").isNullOrEmpty()) {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, gameLanguage : ${argJsonData.optString("gameLanguage")}")
                    setHiveLanguage(argJsonData.optString("gameLanguage"), false)
                }
            }
            if (argJsonData.has("showNotice")) {
                if (!argJsonData.optBoolean("showNotice")) {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, showNotice false")
                    AuthImpl.setShowsNoticePopup(false)
                } else {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, showNotice true")
                    AuthImpl.setShowsNoticePopup(true)
                }
            }
            // Only positive values are used, and only for the connect timeout. The read timeout
            // keeps its value.
            if (argJsonData.has("timeoutSeconds")) {
                if (argJsonData.optInt("timeoutSeconds") > 0) {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, timeoutSeconds : ${argJsonData.optInt("timeoutSeconds")}")
                    setHttpConnectTimeout(argJsonData.optInt("timeoutSeconds"))
                }
            }
            if (argJsonData.has("showHivePermissionView")) {
                if (!argJsonData.optBoolean("showHivePermissionView")) {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, showHivePermissionView false")
                    // Passing false can still end up as true when the permission view page was
                    // already shown.
                    setHivePermissionViewOn(false)
                } else {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, showHivePermissionView true")
                    setHivePermissionViewOn(true)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }

    /**
     * Runs once. A non-empty completion mark returns true at once. When the first block fails, the
     * method returns false without setting the mark, so a later call tries again. HiveActivity
     * must already have a recent activity.
     */
    fun migrateSdkv1PropData(): Boolean {
        Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData")
        if (!TextUtils.isEmpty(Property.INSTANCE.getValue(AuthKeys.MIGRATION_COMPLETION))) {
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, already completed migration")
            return true
        }

        try {
            ModuleDataProperties.setContext(HiveActivity.getRecentActivity())
            ModuleDataProperties.loadProperties()

            /** ModuleManager Start */
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, commonAnalyticsId")
            val analyticsId = ModuleDataProperties.getProperty("common.analytics_id")
            if (!TextUtils.isEmpty(analyticsId)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ModuleManager - Analytic Id : $analyticsId")
                // The analytics id goes into the hivecoreconfig.dat store under the coreconfig
                // key, not into Property.
                val coreconfig = PropertyManager.getInstance("hivecoreconfig.dat")
                coreconfig.set("coreconfig.hive_analytics_id", analyticsId)
            }

            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, referrerData")
            val referrerData = ModuleDataProperties.getProperty("referrerData")
            if (!TextUtils.isEmpty(referrerData)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ModuleManager - referrer : $referrerData")
                // ActiveUser's "referrer" further down writes the same key, so when both exist the
                // ActiveUser value is the one kept.
                Property.INSTANCE.setValue("auth.referrer", referrerData)
            }

            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, cookieTypePropData")
            val cookieTypePropData = ModuleDataProperties.getProperty("cookieTypePropData")
            if (!TextUtils.isEmpty(cookieTypePropData)) {
                // Unparsable cookie JSON is logged and the migration goes on. The ForPeppermint
                // record is read after this one, so its values win on shared keys.
                try {
                    val jsonObject = JSONObject(cookieTypePropData)
                    if (jsonObject.has("peppermint")) {
                        Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ModuleManager(cookieTypePropData) - peppermint")
                        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, jsonObject.optString("peppermint"))
                    }
                    if (jsonObject.has("peppermint_guest")) {
                        Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ModuleManager(cookieTypePropData) - peppermint_guest")
                        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST, jsonObject.optString("peppermint_guest"))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, cookieTypePropDataFromPeppermint")
            val cookieTypePropDataFromPeppermint = ModuleDataProperties.getProperty("cookieTypePropDataForPeppermint")
            if (!TextUtils.isEmpty(cookieTypePropDataFromPeppermint)) {
                try {
                    val jsonObject = JSONObject(cookieTypePropDataFromPeppermint)
                    if (jsonObject.has("peppermint")) {
                        Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ModuleManager(cookieTypePropDataForPeppermint) - peppermint")
                        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, jsonObject.optString("peppermint"))
                    }
                    if (jsonObject.has("peppermint_guest")) {
                        Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ModuleManager(cookieTypePropDataForPeppermint) - peppermint_guest")
                        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST, jsonObject.optString("peppermint_guest"))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, didData")
            val didData = ModuleDataProperties.getProperty("did_data")
            if (!TextUtils.isEmpty(didData)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ModuleManager - DID : $didData")
                // A DID from the ActiveUser DID store, read near the end, replaces this value when
                // present.
                Property.INSTANCE.setValue(AuthKeys.DID, didData)
            }
            /** ModuleManager End */


            /** ActiveUser, ActiveUserDID Start */
            ActiveUserProperties.loadProperties(HiveActivity.getRecentActivity().applicationContext)

            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, agreementVersion")
            val v1AgreementVersion = ActiveUserProperties.getProperty("agreement_version")
            if (!TextUtils.isEmpty(v1AgreementVersion)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementVersion : $v1AgreementVersion")
                Property.INSTANCE.setValue(AuthKeys.AGREEMENT_VERSION, v1AgreementVersion)
            }

            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, agreementVersionData")
            val v1AgreementVersionData = ActiveUserProperties.getProperty("agreement_version_data")
            if (!TextUtils.isEmpty(v1AgreementVersionData)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementVersionData : $v1AgreementVersionData")
                Property.INSTANCE.setValue(AuthKeys.AGREEMENT_SCHEME_DATA, v1AgreementVersionData)
            }

            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, agreementSmsProperty")
            val v1AgreementSmsProperty = ActiveUserProperties.getProperty("agreement_sms_property")
            if (!TextUtils.isEmpty(v1AgreementSmsProperty)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementSmsProperty : $v1AgreementSmsProperty")
                Property.INSTANCE.setValue(AuthKeys.AGREEMENT_EX_STATE, v1AgreementSmsProperty)
            }

            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, agreementExSchemeData")
            val v1AgreementExSchemeData = ActiveUserProperties.getProperty("agreement_ex_scheme_data")
            if (!TextUtils.isEmpty(v1AgreementExSchemeData)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementExSchemeData : $v1AgreementExSchemeData")
                Property.INSTANCE.setValue(AuthKeys.AGREEMENT_EX_SCHEME_DATA, v1AgreementExSchemeData)
            }

            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, sendreferrer")
            val v1SendReferrer = ActiveUserProperties.getProperty("send_referrer")
            if (!TextUtils.isEmpty(v1SendReferrer)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - sendreferrer : $v1SendReferrer")
                // Only "Y" sets the sent-referrer mark; other values leave it unset.
                if (v1SendReferrer == "Y") {
                    Property.INSTANCE.setValue("auth.is_sent_referrer", "true")
                }
            }

            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, referrerActiveUser")
            val v1ReferrerData = ActiveUserProperties.getProperty("referrer")
            if (!TextUtils.isEmpty(v1ReferrerData)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - referrerActiveUser : $v1ReferrerData")
                Property.INSTANCE.setValue("auth.referrer", v1ReferrerData)
            }

            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, userinfoAgreePrivacy")
            val v1UserInfoAgreePrivacy = ActiveUserProperties.getProperty("userinfo_agree_privacy")
            if (!TextUtils.isEmpty(v1UserInfoAgreePrivacy)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - userinfoAgreePrivacy : $v1UserInfoAgreePrivacy")
                // Only AGREE and COMPLETED are mapped. Any other text leaves the privacy state
                // unset.
                if (v1UserInfoAgreePrivacy == "AGREE") {
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_PRIVACY_STATE, AuthKeys.AGREEMENT_PRIVACY_VALUE_AGREE)
                } else if (v1UserInfoAgreePrivacy == "COMPLETED") {
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_PRIVACY_STATE, AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED)
                }
            }

            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, downloadcheckAppVer")
            val v1DownLoadCheckAppVer = ActiveUserProperties.getProperty("downloadcheck_app_ver")
            if (!TextUtils.isEmpty(v1DownLoadCheckAppVer)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - downloadcheckAppVer : $v1DownLoadCheckAppVer")
                Property.INSTANCE.setValue(AuthKeys.DOWNLOAD_CHECK_APP_VERSION, v1DownLoadCheckAppVer)
            }

            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, migrateSdkv1PropData")
            val v1AgreementLogProperty = ActiveUserProperties.getProperty("userinfo_agree_privacy")
            if (!TextUtils.isEmpty(v1AgreementLogProperty)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementLogProperty : $v1AgreementLogProperty")
                if (v1AgreementLogProperty == "agreement_log_sending") {
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, AuthKeys.AGREEMENT_LOG_VALUE_SENDING)
                } else if (v1AgreementLogProperty == "agreement_log_completed") {
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, AuthKeys.AGREEMENT_LOG_VALUE_COMPLETED)
                }
            }

            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, permissionCheck")
            val v1PermissionCheck = ActiveUserProperties.getProperty("permission_check")
            if (!TextUtils.isEmpty(v1PermissionCheck)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - permissionCheck : $v1PermissionCheck")
                // Any non-empty value counts as shown and is stored as "true".
                Property.INSTANCE.setValue(AuthKeys.PERMISSION_VIEW_PAGE_SHOWN, "true")
            }

            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, checkPermissionData")
            val v1CheckPermissionData = ActiveUserProperties.getProperty("check_permission_data")
            if (!TextUtils.isEmpty(v1CheckPermissionData)) {
                // Only the exact text check_permission_checked sets the checked mark.
                if (v1CheckPermissionData == "check_permission_checked") {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - checkPermissionData : $v1CheckPermissionData")
                    Property.INSTANCE.setValue(AuthKeys.IS_CHECKED_PERMISSION, "true")
                }
            }

            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, agreementCountryVersionWithVid")
            val v1AgreementCountryVersionWithVid = ActiveUserProperties.getProperty("agreement_country_version_with_vid")
            if (!TextUtils.isEmpty(v1AgreementCountryVersionWithVid)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementCountryVersionWithVid : $v1AgreementCountryVersionWithVid")
                Property.INSTANCE.setValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID, v1AgreementCountryVersionWithVid)
            }

            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, permissionViewDataShown")
            val v1PermissionViewDataShown = ActiveUserProperties.getProperty("permission_view_data_shown")
            if (!TextUtils.isEmpty(v1PermissionViewDataShown)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - permissionViewDataShown : $v1PermissionViewDataShown")
                Property.INSTANCE.setValue(AuthKeys.PERMISSION_VIEW_DATA_SHOWN, "true")
            }

            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, auDidData")
            val auDidData = ActiveUserProperties.getDIDProperty(HiveActivity.getRecentActivity().applicationContext, "did_data")
            if (!TextUtils.isEmpty(auDidData)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - DID : $auDidData")
                Property.INSTANCE.setValue(AuthKeys.DID, auDidData)
            }
            /** ActiveUser End */

        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

        // The push values sit in their own try. A failure there is only printed, and the
        // completion mark is still written below, so push values are not tried again.
        try {
            /** Push Start */
            PropertyUtil.getInstance(HiveActivity.getRecentActivity().applicationContext)
            PropertyUtil.loadProperty()

            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, fcmRegistrationId")
            val pushFcmRegistrationId = PropertyUtil.getProperty("FCM_REG_ID")
            if (!TextUtils.isEmpty(pushFcmRegistrationId)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - fcmRegistrationId : $pushFcmRegistrationId")
                Property.INSTANCE.setValue(PushKeys.REGID_FCM, pushFcmRegistrationId)
            }

            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, amazonRegistrationId")
            val pushAmazonRegistrationId = PropertyUtil.getProperty("AmazonPushRegId")
            if (!TextUtils.isEmpty(pushAmazonRegistrationId)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - amazonRegistrationId : $pushAmazonRegistrationId")
                Property.INSTANCE.setValue(PushKeys.REGID_AMAZON, pushAmazonRegistrationId)
            }

            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, usePush")
            val pushUsePush = PropertyUtil.getProperty("isPush")
            if (!TextUtils.isEmpty(pushUsePush)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - usePush : $pushUsePush")
                // "0" and "2" map to off ("0"). Any other non-empty text maps to on ("1"). The
                // sound and vibration switches follow the same rule.
                if (pushUsePush == "0" ||  pushUsePush == "2") {
                    Property.INSTANCE.setValue(PushKeys.USE_PUSH, "0")
                } else {
                    Property.INSTANCE.setValue(PushKeys.USE_PUSH, "1")
                }
            }

            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, push sound")
            val pushUsePushSound = PropertyUtil.getProperty("isSound")
            if (!TextUtils.isEmpty(pushUsePushSound)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - usePushSound : $pushUsePushSound")
                if (pushUsePushSound == "0" ||  pushUsePushSound == "2") {
                    Property.INSTANCE.setValue(PushKeys.USE_SOUND, "0")
                } else {
                    Property.INSTANCE.setValue(PushKeys.USE_SOUND, "1")
                }
            }

            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, push vib")
            val pushUsePushVib = PropertyUtil.getProperty("isVib")
            if (!TextUtils.isEmpty(pushUsePushVib)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - usePushVib : $pushUsePushVib")
                if (pushUsePushVib == "0" ||  pushUsePushVib == "2") {
                    Property.INSTANCE.setValue(PushKeys.USE_VIB, "0")
                } else {
                    Property.INSTANCE.setValue(PushKeys.USE_VIB, "1")
                }
            }

            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, pushNotice")
            val pushIsAgreeNotice = PropertyUtil.getProperty("isAgreeNotice")
            if (!TextUtils.isEmpty(pushIsAgreeNotice)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - pushNotice : $pushIsAgreeNotice")
                // Only "1" counts as agreement; any other non-empty value is stored as "false".
                if (pushIsAgreeNotice == "1") {
                    Property.INSTANCE.setValue(PushKeys.IS_AGREE_NOTICE, "true")
                } else {
                    Property.INSTANCE.setValue(PushKeys.IS_AGREE_NOTICE, "false")
                }
            }

            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, pushNight")
            val pushIsAgreeNight = PropertyUtil.getProperty("isAgreeNight")
            if (!TextUtils.isEmpty(pushIsAgreeNight)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - pushNight : $pushIsAgreeNight")
                if (pushIsAgreeNight == "1") {
                    Property.INSTANCE.setValue(PushKeys.IS_AGREE_NIGHT, "true")
                } else {
                    Property.INSTANCE.setValue(PushKeys.IS_AGREE_NIGHT, "false")
                }
            }

            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, localOperation")
            val pushIsOperation = PropertyUtil.getProperty("isOperation")
            if (!TextUtils.isEmpty(pushIsOperation)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - localOperation : $pushIsOperation")
                // The local and remote operation values are copied as they are, with no mapping.
                Property.INSTANCE.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, pushIsOperation)
            }

            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, remoteOperation")
            val pushIsGCMOperation = PropertyUtil.getProperty("isGCMOperation")
            if (!TextUtils.isEmpty(pushIsGCMOperation)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - remoteOperation : $pushIsGCMOperation")
                Property.INSTANCE.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, pushIsGCMOperation)
            }
            /** Push End */

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Set once the push block has run, whether or not it succeeded. From then on the method
        // returns at the first check.
        Property.INSTANCE.setValue(AuthKeys.MIGRATION_COMPLETION, "true")
        Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, sdk v1 migration process over")
        return true
    }

    fun getDeferredDeeplinkInfo(): String? {
        return try {
            Log.d("Hive", "getDeferredDeeplinkInfo")
            // An exception gives "" rather than null, so callers can see null only when the stored
            // data itself is absent.
            DeferredDeeplinkActivity.getSharedPreferencesData("deferred_deeplink_info")
        } catch (e: Exception) {
            Log.d("Hive", "getDeferredDeeplinkInfo exception : $e")
            ""
        }
    }

    fun removeDeferredDeeplinkInfo() {
        try {
            Log.d("Hive", "removeDeferredDeeplinkInfo")
            // Failures are only logged; the caller is not told whether the data was removed.
            DeferredDeeplinkActivity.removeSharedPreferencesData("deferred_deeplink_info")
        } catch (e: Exception) {
            Log.d("Hive", "removeDeferredDeeplinkInfo exception : $e")
        }
    }


    /**
     * A snapshot of current values keyed by the ConfigKeys strings. Value types are mixed:
     * booleans and timeouts mostly as strings, while companyIndex, hivePermissionViewOn and
     * authV1Agreement stay Int or Boolean. Orientation, permissions, trackers and Facebook
     * permissions stay as objects. SYSTEM_UI is not clamped.
     */
    fun toMap(): Map<String, Any?> {
        return mutableMapOf<String, Any?>().apply {
            put(ConfigKeys.AGE_GATE_U13.value, getAgeGateU13().toString())
            put(ConfigKeys.APP_ID.value, getAppId())
            put(ConfigKeys.COMPANY.value, getCompany())
            put(ConfigKeys.COMPANY_INDEX.value, getCompanyIndex())
            put(ConfigKeys.EXIT_EVENT_ENABLED.value, _exitEventEnabled.toString())
            put(ConfigKeys.FACEBOOK_PERMISSIONS.value, _facebookPermissions)
            put(ConfigKeys.GAME_LANGUAGE.value, getHiveLanguage())
            put(ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value, _googleServerClientId)
            put(ConfigKeys.HIVE_ORIENTATION.value, getHiveOrientation())
            put(ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value, _hivePermissionViewOn)
            put(ConfigKeys.HTTP_CONNECT_TIMEOUT.value, getHttpConnectTimeout().toString())
            put(ConfigKeys.HTTP_READ_TIMEOUT.value, getHttpReadTimeout().toString())
            put(ConfigKeys.MAX_GAMELOG_SIZE.value, _maxGameLogSize.toString())
            put(ConfigKeys.PERMISSIONS.value, getPermissions())
            put(ConfigKeys.QQAPP_ID.value, _qqAppId)
            put(ConfigKeys.SERVER_ID.value, getServerId())
            put(ConfigKeys.SYSTEM_UI.value, Util.getSystemUI().toString())
            put(ConfigKeys.TRACKERS.value, trackersJsonArray)
            put(ConfigKeys.USE_LOG.value, useLog.toString())
            put(ConfigKeys.VKAPP_ID.value, _vkAppId)
            put(ConfigKeys.WECHATAPP_ID.value, _wechatAppId)
            put(ConfigKeys.WECHATAPP_SECRET.value, _wechatAppSecret)
            put(ConfigKeys.WECHATPAYMENT_KEY.value, _wechatPaymentKey)
            put(ConfigKeys.ZONE.value, getZone().name)
            put(ConfigKeys.SIGN_IN_APPLE_SERVICE_ID.value, _signInAppleServiceId)
            put(ConfigKeys.AUTH_V1_AGREEMENT.value, getAuthV1Agreement())
            put(ConfigKeys.HIVE_COMMUNITY_URL.value, getHiveCommunityUrl())
        }
    }

    // Kotlin callers read and write these as properties; the get/set functions above stay for Java and
    // function-style callers, so the property accessors carry other JVM names.
    var appId: String @JvmName("appIdProperty") get() = getAppId(); @JvmName("appIdProperty") set(value) = setAppId(value)
    var zone: com.prilerex.hivecore.Configuration.ZoneType @JvmName("zoneProperty") get() = getZone(); @JvmName("zoneProperty") set(value) = setZone(value)
    var serverId: String @JvmName("serverIdProperty") get() = getServerId(); @JvmName("serverIdProperty") set(value) = setServerId(value)
    /**
     * The val properties only read. Where a matching set function exists, it has to be called
     * directly to change the value.
     */
    val QQAppId: String @JvmName("QQAppIdProperty") get() = getQQAppId()
    var VKAppId: String @JvmName("VKAppIdProperty") get() = getVKAppId(); @JvmName("VKAppIdProperty") set(value) = setVKAppId(value)
    val WechatAppId: String @JvmName("WechatAppIdProperty") get() = getWechatAppId()
    val WechatAppSecret: String @JvmName("WechatAppSecretProperty") get() = getWechatAppSecret()
    val WechatPaymentKey: String @JvmName("WechatPaymentKeyProperty") get() = getWechatPaymentKey()
    var ageGateU13: Boolean @JvmName("ageGateU13Property") get() = getAgeGateU13(); @JvmName("ageGateU13Property") set(value) = setAgeGateU13(value)
    val exitEventEnabled: Boolean @JvmName("exitEventEnabledProperty") get() = getExitEventEnabled()
    var systemUI: Int @JvmName("systemUIProperty") get() = getSystemUI(); @JvmName("systemUIProperty") set(value) = setSystemUI(value)
    var permissions: Map<HIVEPermissionType, Any> @JvmName("permissionsProperty") get() = getPermissions(); @JvmName("permissionsProperty") set(value) = setPermissions(value)
    var company: String @JvmName("companyProperty") get() = getCompany(); @JvmName("companyProperty") set(value) = setCompany(value)
    var companyIndex: Int @JvmName("companyIndexProperty") get() = getCompanyIndex(); @JvmName("companyIndexProperty") set(value) = setCompanyIndex(value)
    var httpConnectTimeout: Int @JvmName("httpConnectTimeoutProperty") get() = getHttpConnectTimeout(); @JvmName("httpConnectTimeoutProperty") set(value) = setHttpConnectTimeout(value)
    var httpReadTimeout: Int @JvmName("httpReadTimeoutProperty") get() = getHttpReadTimeout(); @JvmName("httpReadTimeoutProperty") set(value) = setHttpReadTimeout(value)
    var maxGameLogSize: Int @JvmName("maxGameLogSizeProperty") get() = getMaxGameLogSize(); @JvmName("maxGameLogSizeProperty") set(value) = setMaxGameLogSize(value)
    var trackers: JSONArray @JvmName("trackersProperty") get() = getTrackers(); @JvmName("trackersProperty") set(value) = setTrackers(value)
    var facebookPermissions: List<String>? @JvmName("facebookPermissionsProperty") get() = getFacebookPermissions(); @JvmName("facebookPermissionsProperty") set(value) = setFacebookPermissions(value)
    val hiveCountry: String @JvmName("hiveCountryProperty") get() = getHiveCountry()
    val hiveTimeZone: JSONObject @JvmName("hiveTimeZoneProperty") get() = getHiveTimeZone()
    var analyticsSendLimit: Int @JvmName("analyticsSendLimitProperty") get() = getAnalyticsSendLimit(); @JvmName("analyticsSendLimitProperty") set(value) = setAnalyticsSendLimit(value)
    var analyticsQueueLimit: Int @JvmName("analyticsQueueLimitProperty") get() = getAnalyticsQueueLimit(); @JvmName("analyticsQueueLimitProperty") set(value) = setAnalyticsQueueLimit(value)
    var analyticsSendCycleSeconds: Float @JvmName("analyticsSendCycleSecondsProperty") get() = getAnalyticsSendCycleSeconds(); @JvmName("analyticsSendCycleSecondsProperty") set(value) = setAnalyticsSendCycleSeconds(value)
    var hiveOrientation: HiveOrientation @JvmName("hiveOrientationProperty") get() = getHiveOrientation(); @JvmName("hiveOrientationProperty") set(value) = setHiveOrientation(value)
    val hivePermissionViewOn: Boolean @JvmName("hivePermissionViewOnProperty") get() = getHivePermissionViewOn()
    val hiveLanguage: String @JvmName("hiveLanguageProperty") get() = getHiveLanguage()
    var hiveCertificationKey: String @JvmName("hiveCertificationKeyProperty") get() = getHiveCertificationKey(); @JvmName("hiveCertificationKeyProperty") set(value) = setHiveCertificationKey(value)
    var hiveTheme: com.galvivo.ui.Configuration.HiveTheme @JvmName("hiveThemeProperty") get() = getHiveTheme(); @JvmName("hiveThemeProperty") set(value) = setHiveTheme(value)
    var hiveCommunityUrl: String @JvmName("hiveCommunityUrlProperty") get() = getHiveCommunityUrl(); @JvmName("hiveCommunityUrlProperty") set(value) = setHiveCommunityUrl(value)
    val referenceSDKVersion: String @JvmName("referenceSDKVersionProperty") get() = getReferenceSDKVersion()
    val peppermintNativeVersion: String @JvmName("peppermintNativeVersionProperty") get() = getPeppermintNativeVersion()
    val deferredDeeplinkInfo: String? @JvmName("deferredDeeplinkInfoProperty") get() = getDeferredDeeplinkInfo()

    // 모든 프로퍼티가 초기화된 뒤에 실행되도록 선언 순서상 마지막에 둔다.
    init {
        // The flags must be seeded before the first parse. Otherwise the == false checks would see
        // null and skip every file value.
        resetTableForChangedValueByAPI()
        // The result is ignored. When the context or resource is not ready at first access,
        // defaults stay in place until parseXmlConfigurationFile is called again.
        parseXmlConfigurationFile()
    }

    /**
     * Each string is used three ways: as the key in the file's properties JSON, as the flag key in
     * mapChangedByAPI, and as the key in toMap. TRACKER is only read as the nested key under
     * trackers. Renaming a value changes which file key is read.
     */
    private enum class ConfigKeys(val value: String) {
        AGE_GATE_U13("ageGateU13"),
        APP_ID("appId"),
        COMPANY("company"),
        COMPANY_INDEX("companyIndex"),
        EXIT_EVENT_ENABLED("exitEventEnabled"),
        FACEBOOK_PERMISSIONS("facebookPermissions"),
        GAME_LANGUAGE("gameLanguage"),
        GOOGLE_SERVER_CLIENT_ID("googleServerClientId"),
        HIVE_COMMUNITY_URL("hiveCommunityUrl"),
        HIVE_ORIENTATION("hiveOrientation"),
        HIVE_PERMISSSION_VIEW_ON("hivePermissionViewOn"),
        HTTP_CONNECT_TIMEOUT("httpConnectTimeout"),
        HTTP_READ_TIMEOUT("httpReadTimeout"),
        MAX_GAMELOG_SIZE("maxGameLogSize"),
        PERMISSIONS("permissions"),
        QQAPP_ID("qqAppId"),
        SERVER_ID("_serverId"),
        SYSTEM_UI("systemUI"),
        TRACKER("tracker"),
        TRACKERS("trackers"),
        USE_LOG("useLog"),
        VKAPP_ID("vkAppId"),
        WECHATAPP_ID("wechatAppId"),
        WECHATAPP_SECRET("wechatAppSecret"),
        WECHATPAYMENT_KEY("wechatPaymentKey"),
        ZONE("zone"),
        SIGN_IN_APPLE_SERVICE_ID("signInAppleServiceId"),
        AUTH_V1_AGREEMENT("authV1Agreement")
    }
}
