/*
 * Decides whether the installed app version or a set of device attributes differ from the values
 * last saved in the Property key-value store. checkDownload compares the current app version with
 * the stored one, using a separate key for the prepare phase. saveCheckDownloadResult then stores
 * curVersion, which checkDownload sets, so it should be called after checkDownload. The deprecated
 * checkDeviceChanged collects device values into the object's read-only properties and compares
 * each one with its stored snapshot. saveDeviceInfo writes those values back on a background
 * thread. All state lives in this singleton for the life of the process.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthVerifier
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl

internal object AuthV4Verifier {
    /**
     * Set only by checkDeviceChanged and never reset, so every saveDeviceInfo after the first
     * collection reuses the values gathered then.
     */
    @Deprecated("")
    private var isCheckDeviceChangedExecuted = false

    /**
     * These stay null until checkDeviceChanged fills them; curVersion is also set by
     * checkDownload.
     */
    var country: String? = null
        private set
    var language: String? = null
        private set
    var gameLanguage: String? = null
        private set
    var deviceModel: String? = null
        private set
    var osVersion: String? = null
        private set
    var osApiLevel: String? = null
        private set
    var isRooting: String? = null
        private set
    var advertisingId: String? = null
        private set
    var androidId: String? = null
        private set
    var mdn: String? = null
        private set
    var emulator: String? = null
        private set
    var zone: String? = null
        private set
    var curVersion: String? = null
        private set
    var did: String? = null
        private set
    var deviceId: String? = null
        private set // Do not use.

    fun startSession() {
        AuthVerifier.startSession(true)
    }

    /**
     * Returns true when no version is stored yet or when the trimmed stored and current versions
     * differ. For example, stored "1.2.0 " and current "1.2.1" give true, while stored "1.2.1" and
     * current "1.2.1" give false. A null current version against a stored one also gives true.
     * Nothing is written; only curVersion changes.
     */
    fun checkDownload(isPrepare: Boolean): Boolean {
        LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier] checkDownload(), isPrepare: $isPrepare")
        var isUpdatedVersion: Boolean
        val preAppVersion = if(isPrepare) Property.INSTANCE.getValue(AuthV4Keys.PREPARE_DOWNLOAD_CHECK_APP_VERSION) else Property.INSTANCE.getValue(AuthV4Keys.DOWNLOAD_CHECK_APP_VERSION)
        curVersion = Android.getAppVersion()
        // Starts as true, so the first run, with no stored version, counts as an update.
        isUpdatedVersion = true
        if (preAppVersion != null) {
            try {
                isUpdatedVersion = preAppVersion.trim() != curVersion?.trim()
            } catch (e: Exception) {
                e.printStackTrace()
                // A failed comparison is treated as "not updated".
                isUpdatedVersion = false
            }
        } else{
            // The funnel log is sent only while the prepare key is still absent. It is sent again
            // on every prepare check until saveCheckDownloadResult(true) stores a version.
            if(isPrepare){
                AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.CREATE_ANALYTICS_ID)
            }
        }
        if (isUpdatedVersion) {
            LoggerImpl.d(
                AuthV4.TAG,
                "[AuthV4Verifier][checkDownload] isUpdatedVersion true : updated app had been installed. $curVersion"
            )
        } else {
            LoggerImpl.d(
                AuthV4.TAG,
                "[AuthV4Verifier][checkDownload] isUpdatedVersion false : current version is $curVersion"
            )
        }
        return isUpdatedVersion
    }

    /**
     * Stores whatever curVersion the last checkDownload or checkDeviceChanged set, which is null
     * if neither has run. Returns the result of writeProperties.
     */
    @Synchronized
    fun saveCheckDownloadResult(isPrepare: Boolean): Boolean {
        LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier] saveCheckDownloadResult(), isPrepare: $isPrepare")
        if(isPrepare){
            Property.INSTANCE.setValue(AuthV4Keys.PREPARE_DOWNLOAD_CHECK_APP_VERSION, curVersion)
        } else{
            Property.INSTANCE.setValue(AuthV4Keys.DOWNLOAD_CHECK_APP_VERSION, curVersion)
        }
        return Property.INSTANCE.writeProperties()
    }

    @Deprecated("")
    @Synchronized
    fun checkDeviceChanged(): Boolean {
        LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier] checkDeviceChanged()")
        country = Android.getCountry()
        language = Android.getLanguage()
        gameLanguage = ConfigurationImpl.getHiveLanguage()
        deviceModel = Android.getDeviceModel()
        osVersion = Android.getOSVersion()
        osApiLevel = Android.getOSVersionCode().toString()
        isRooting = Android.isRooting().toString()
        advertisingId = Android.getAdvertisingId()
        androidId = Android.getAndroidId()
        mdn = Android.getMobileDeviceNumber()
        emulator = Android.isEmulator()
        zone = Configuration.zone.name
        did = Property.INSTANCE.getValue(
            AuthV4Keys.DID
        )
        curVersion = Android.getAppVersion()
        // The flag is set before the comparisons, so saveDeviceInfo will not collect again even if
        // this check returns early through an exception.
        isCheckDeviceChangedExecuted = true
        val preCountry = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_COUNTRY)
        val preLanguage = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_LANGUAGE)
        val preGameLanguage = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_GAME_LANGUAGE)
        val preDeviceModel = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_DEVICE_MODEL)
        val preOSVersion = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_OS_VERSION)
        val preOSApiLevel = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_OS_API_LEVEL)
        val preIsRooting = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_IS_ROOTING)
        val preAdvertisingId = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_ADVERTISING_ID)
        val preAndroidId = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_ANDROID_ID)
        val preMdn = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_MDN)
        val preEmulator = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_EMULATOR)
        val preZone = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_ZONE)
        val preDid = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_DID)
        val preCurVersion = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_APP_VERSION)
        // The result starts from checkDownload(false), so a version change against the
        // download-check key counts even if every DEVICECHECK value matches.
        var isChanged = checkDownload(false)
        if (isNotEquals(country, preCountry)) isChanged = true
        if (isNotEquals(language, preLanguage)) isChanged = true
        if (isNotEquals(gameLanguage, preGameLanguage)) isChanged = true
        if (isNotEquals(deviceModel, preDeviceModel)) isChanged = true
        if (isNotEquals(osVersion, preOSVersion)) isChanged = true
        if (isNotEquals(osApiLevel, preOSApiLevel)) isChanged = true
        if (isNotEquals(isRooting, preIsRooting)) isChanged = true
        if (isNotEquals(advertisingId, preAdvertisingId)) isChanged = true
        if (isNotEquals(androidId, preAndroidId)) isChanged = true
        if (isNotEquals(mdn, preMdn)) isChanged = true
        if (isNotEquals(emulator, preEmulator)) isChanged = true
        if (isNotEquals(zone, preZone)) isChanged = true
        if (isNotEquals(did, preDid)) isChanged = true
        if (isNotEquals(curVersion, preCurVersion)) isChanged = true
        LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier] checkDeviceChanged() : $isChanged")
        return isChanged
    }

    @Deprecated("")
    @Synchronized
    fun saveDeviceInfo() {
        LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier] saveDeviceInfo()")
        // The lock is held only while the thread is started. The reads and writes happen after
        // this method returns, so callers cannot assume the data is saved on return. The
        // checkDeviceChanged call inside takes the lock on its own.
        object : Thread() {
            override fun run() {
                if (!isCheckDeviceChangedExecuted) checkDeviceChanged()
                Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_COUNTRY, country)
                Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_LANGUAGE, language)
                Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_GAME_LANGUAGE, gameLanguage)
                Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_DEVICE_MODEL, deviceModel)
                Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_OS_VERSION, osVersion)
                Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_OS_API_LEVEL, osApiLevel)
                Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_IS_ROOTING, isRooting)
                Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_ADVERTISING_ID, advertisingId)
                Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_ANDROID_ID, androidId)
                Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_MDN, mdn)
                Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_EMULATOR, emulator)
                Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_DID, did)
                Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_ZONE, zone)
                Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_APP_VERSION, curVersion)
                Property.INSTANCE.writeProperties()
            }
        }.start()
    }

    /**
     * Treats null as an empty string, so null and "" count as equal, while "KR" and null differ.
     */
    private fun isNotEquals(str: String?, prevStr: String?): Boolean {
        var str = str
        var prevStr = prevStr
        if (str == null) {
            str = ""
        }
        if (prevStr == null) {
            prevStr = ""
        }
        return str != prevStr
    }
}
