/*
 * Holds the SDK's process-wide settings in one object: network timeouts, server zone, interface
 * version, app and company identity, third-party service keys, language, country and a few flags.
 * A handful of values (language, analytics id, the under-13 age gate, mirror URL, whitelist
 * domains) also live in the CORE_CONFIG property file. Their initializers read that file, and
 * their setters or initializers write it back at once; the other values live only in memory.
 * Language input always passes through processLanguage, which maps it to a supported code,
 * persists it and pushes it into HiveContext. interfaceType and hiveCountry keep only their first
 * effective assignment.
 */
package com.prilerex.hivecore

import android.os.Build
import android.util.Base64
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

object Configuration {
    /**
     * Every persisted value in this object goes through the one PropertyManager instance for this
     * file, each under its own "coreconfig."-prefixed key.
     */
    private const val CORE_CONFIG = "hivecoreconfig.dat"
    private const val HIVE_COUNTRY_DEFAULT = "UNKNOWN"

    enum class HIVELanguage(val value:String) {
        LanguageAR("ar"),
        LanguageDE("de"),
        LanguageEN("en"),
        LanguageES("es"),
        LanguageFR("fr"),
        LanguageIN("in"),
        LanguageIT("it"),
        LanguageJA("ja"),
        LanguageKO("ko"),
        LanguagePT("pt"),
        LanguageRU("ru"),
        LanguageTH("th"),
        LanguageTR("tr"),
        LanguageVI("vi"),
        LanguageZHS("zh-hans"),
        LanguageZHT("zh-hant");

        companion object {
            /**
             * Matching is exact and case-sensitive, so "zh-hans" gives LanguageZHS while "ZH-HANS"
             * or any unknown code falls back to LanguageEN.
             */
            fun getEnum(value: String): HIVELanguage {
                return values().firstOrNull { it.value == value } ?: LanguageEN
            }
        }
    }

    private const val HIVE_LANGUAGE = "coreconfig.hive_language"
    private val HIVE_LANGUAGE_DEFAULT = HIVELanguage.LanguageEN

    private const val HIVE_TIMEZONE = "coreconfig.hive_timezone"

    private const val HIVE_ANALYTICS_ID = "coreconfig.hive_analytics_id"

    private const val HIVE_COUNTRY = "coreconfig.hive_country"

    private const val MIRROR_URL = "coreconfig.mirror_url"
    var isMirrorUrlDirect:Boolean = false

    private const val HIVE_AGE_GATE_U13 = "coreconfig.hive_age_gate_u13"

    private const val WHITELIST_DOMAIN = "coreconfig.whitelist_domain"

    var isUrlEncode:String = "Y"

    enum class InterfaceType {
        C2S, V1, V4
    }
    /**
     * Reading before any assignment yields V4 but leaves the field null, so a later first
     * assignment still takes effect.
     */
    var interfaceType:InterfaceType? = null
        // 첫한번만 넣을수있다.
        set(value) {
            field = field?:value
        }
        get() {
            return field?:InterfaceType.V4
        }

    enum class ZoneType(val value:String) {
        REAL("real"),
        SANDBOX("sandbox"),
        TEST("test"),
        DEV("dev");

        companion object {
            fun getEnum(value:String):ZoneType {
                // Unknown or differently cased names, such as "Sandbox", resolve to REAL.
                return values().firstOrNull { it.value == value } ?: REAL
            }
        }
    }

    var zone = ZoneType.REAL
    var readTimeoutSeconds = 30
    var connectTimeoutSeconds = 30
    var retryNetwork = true
    var company = ""
    var companyIndex: Int = -1
    var appindex:Int = -1
    var appId = Product.appIdentifier?:""

    /**
     * The getter of interfaceType never returns null, so an unset type reports the V4 string.
     */
    val interfaceVersion: String
        get() {
            return when(interfaceType) {
                InterfaceType.C2S -> {
                    "C2S.20.0.0"
                }
                InterfaceType.V1 -> {
                    "1.20.0.0"
                }
                InterfaceType.V4 -> {
                    "4.16.0.4"
                }
                else -> { // 여기는 C2S, V1, V4 없을경우 V4로 리턴 한다.
                    "4.16.0.4"
                }
            }
        }

    var hiveCertificationKey = ""
    var googleServerClientId = ""
    var serverId = ""
    var wechatSecret = ""
    var wechatPaymentKey = ""
    var adjustKey = ""
    var adjustSecretId = ""
    var adjustInfo1 = ""
    var adjustInfo2 = ""
    var adjustInfo3 = ""
    var adjustInfo4 = ""
    var singularKey = ""
    var appsflyerKey = ""

    //Meta Data
    var metaData:JSONObject? = null
    var sdkVersion = ""
    var sdkBuildTime = "202208181441"
    var hiveCommunityUrl = ""

    /**
     * A non-blank stored code is used as is, without being normalized again; only a missing or
     * blank one runs processLanguage with the platform language, which also persists it.
     */
    var gameLanguage = PropertyManager.getInstance(CORE_CONFIG).get(HIVE_LANGUAGE)?.let {
        if (it.isNullOrBlank())
            processLanguage(null)
        else
            it
    }?:processLanguage(null)
        set(value) {
            // Every assignment is normalized, saved to the property file and applied to
            // HiveContext, so the stored value may differ from the one passed in.
            field = processLanguage(value)
        }

    var hiveCountry: String = HIVE_COUNTRY_DEFAULT
        set(value) {
            // Only the first value is kept: once the field differs from the default, later
            // assignments are ignored. Assigning "UNKNOWN" itself leaves it open.
            field = if (field == HIVE_COUNTRY_DEFAULT) value else field
        }

    var timezone: JSONObject = JSONObject()
        get() = putHiveTimeZone(field)
        set(value) {
            field = if (field.keys().hasNext())
            {
                value
            } else {
                field
            }
        }

    /**
     * Created on first access and fixed for the rest of the process; the persisted copy keeps the
     * same id across launches.
     */
    val analyticsId: String by lazy {
        analyticsIdInitializer()
    }

    /**
     * The stored id, or a new one stored at once: a random UUID as Base64 of its 16 bytes, low
     * long first, little-endian (the form the older AnalyticsID sent).
     */
    private fun analyticsIdInitializer(): String {
        val property = PropertyManager.getInstance(CORE_CONFIG)
        property.get(HIVE_ANALYTICS_ID)?.let { if (it.isNotBlank()) return it }
        val uuid = UUID.randomUUID()
        val bytes = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits).array()
        return Base64.encodeToString(bytes, Base64.NO_WRAP).also {
            property.set(HIVE_ANALYTICS_ID, it)
            property.write()
        }
    }
    private fun processLanguage(inputLanguage:String?):String {
        // A null or blank input uses Platform.language, or "en" if that is null as well; an
        // explicit input is still combined with the device locale's script and country below.
        val languageInput = (if (inputLanguage.isNullOrBlank()) Platform.language ?: HIVE_LANGUAGE_DEFAULT.value else inputLanguage)
        val jsonDataStandardLanguageTable = try {
            JSONObject("{\"ko\":\"ko\",\"en\":\"en\",\"ja\":\"ja\",\"zh-hans\":\"zh-hans\",\"zh-hant\":\"zh-hant\",\"ru\":\"ru\",\"de\":\"de\",\"fr\":\"fr\",\"es\":\"es\",\"id\":\"id\",\"th\":\"th\",\"tr\":\"tr\",\"vi\":\"vi\",\"it\":\"it\",\"pt\":\"pt\",\"ar\":\"ar\",\"zh\":\"exception\",\"zh_HK\":\"zh-hant\",\"zh_TW\":\"zh-hant\",\"zh_MO\":\"zh-hant\",\"zh_CN\":\"zh-hans\",\"zh_SG\":\"zh-hans\"}")
        } catch (e: JSONException) {
            Logger.coreLog("[Configuration] processLanguage() jsonDataStandardLanguageTable e: ${e.message}", Logger.LogType.Warning)
            JSONObject()
        }

        val jsonDataExceptionLanguageTable = try {
            JSONObject("{\"zh\":\"zh-hant\"}")
        } catch (e: JSONException) {
            Logger.coreLog("[Configuration] processLanguage() jsonDataExceptionLanguageTable e: ${e.message}", Logger.LogType.Warning)
            JSONObject()
        }

        var currentLanguageCode: String?
        var scriptCode: String? = null

        // Locale.getScript is reached by reflection on API 21 and up. Any failure leaves
        // scriptCode null, which skips the first lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                val cls = Locale.getDefault().javaClass
                val method = cls.getMethod("getScript")
                scriptCode = (method.invoke(Locale.getDefault()) as String).toLowerCase(Locale.US)
            } catch (e: Exception) {
                e.stackTrace
            }
        }

        val languageCode = languageInput.toLowerCase(Locale.US)
        currentLanguageCode = null

        // First lookup is "language-script". A device locale with script "Hans" turns input "zh"
        // into "zh-hans", which the table maps to itself. Locales without a script return an empty
        // script, giving keys like "zh-" that never match.
        if (scriptCode != null) {
            val scriptLanguage = "$languageCode-$scriptCode".toLowerCase(Locale.US)
            try {
                val obj = jsonDataStandardLanguageTable.opt(scriptLanguage)
                currentLanguageCode = if (obj is String) obj else null
            } catch (e: Exception) {
                Logger.coreLog("[Configuration] processLanguage() scriptCode e: ${e.message}", Logger.LogType.Warning)
            }
        }

        val countryCode = Locale.getDefault().country.toUpperCase(Locale.US)

        // Second lookup is "language_COUNTRY" with a lowercase language and an uppercase country;
        // "zh" on a TW locale builds "zh_TW", which maps to "zh-hant".
        if(currentLanguageCode == null) {
            val countryLanguage = "${languageCode}_$countryCode"
            try {
                val obj = jsonDataStandardLanguageTable.opt(countryLanguage)
                currentLanguageCode = if (obj is String) obj else null
            } catch (e : Exception) {
                Logger.coreLog("[Configuration] processLanguage() countryCode e: ${e.message}", Logger.LogType.Warning)
            }
        }

        // Last lookup is the bare language. "zh" maps to the marker "exception", which redirects
        // to the second table, so plain "zh" becomes "zh-hant". A code already in normal form,
        // such as "ko", maps to itself.
        if (currentLanguageCode == null) {
            try {
                val obj = jsonDataStandardLanguageTable.opt(languageCode)
                val lang = if (obj is String) obj else null
                if (lang != "exception") {
                    currentLanguageCode = lang
                } else {
                    val objJsonDataException = jsonDataExceptionLanguageTable.opt(languageCode)
                    currentLanguageCode = if (objJsonDataException is String) objJsonDataException else null
                }
            } catch (e: Exception) {
                Logger.coreLog("[Configuration] processLanguage() currentLanguage e: ${e.message}", Logger.LogType.Warning)
            }
        }

        // Anything matched by none of the three lookups, for example "pt-br", ends as "en".
        if (currentLanguageCode == null) {
            currentLanguageCode = HIVE_LANGUAGE_DEFAULT.value
        }

        // The normalized code is written to disk and applied to HiveContext before it is returned,
        // so any call, including the initial one for gameLanguage, has these side effects.
        PropertyManager.getInstance(CORE_CONFIG).run {
            set(HIVE_LANGUAGE, currentLanguageCode)
            write()
        }
        HiveContext.updateLocale(currentLanguageCode!!)
        return currentLanguageCode!!
    }

    var chinaMarketVivoOpenId = ""
    var chinaMarketVivoAppId = ""
    var androidOnPc = false

    /**
     * Only a stored "true", in any letter case, gives true; a missing key reads as "false".
     */
    var ageGateU13 = PropertyManager.getInstance(CORE_CONFIG).get(HIVE_AGE_GATE_U13, "false").toBoolean()
        set(value) {
            // The file is rewritten only when the value actually changes, so repeating the current
            // value costs no disk write.
            if (field != value) {
                field = value
                PropertyManager.getInstance(CORE_CONFIG).run{
                    set(HIVE_AGE_GATE_U13, field.toString())
                    write()
                }
            }
        }

    var facebookPermissionList:List<String>? = null

    var mirrorUrl:String? = PropertyManager.getInstance(CORE_CONFIG).get(MIRROR_URL)
        set(value) {
            // A null clears both the field and the stored key, so the next launch starts with null
            // too.
            field = value
            PropertyManager.getInstance(CORE_CONFIG).run {
                if (value != null)
                    set(MIRROR_URL, value)
                else
                    remove(MIRROR_URL)

                write()
            }
        }

    var whiteListDomains:String? = PropertyManager.getInstance(CORE_CONFIG).get(WHITELIST_DOMAIN)
        set(value) {
            field = value
            PropertyManager.getInstance(CORE_CONFIG).run {
                // Inside this branch value is non-null and already copied into field, so the
                // stored string equals it.
                if(value != null)
                    set(WHITELIST_DOMAIN, field.toString())
                else
                    remove(WHITELIST_DOMAIN)

                write()
            }
        }

    // Accessor forms that Kotlin callers use by name; their JVM names differ from the property
    // accessors, which Java callers keep.
    @JvmName("getAgeGateU13Of") fun getAgeGateU13() = ageGateU13
    @JvmName("getAnalyticsIdOf") fun getAnalyticsId() = analyticsId
    @JvmName("getAndroidOnPcOf") fun getAndroidOnPc() = androidOnPc
    @JvmName("getAppIdOf") fun getAppId() = appId
    @JvmName("getAppindexOf") fun getAppindex() = appindex
    @JvmName("getCompanyOf") fun getCompany() = company
    @JvmName("getCompanyIndexOf") fun getCompanyIndex() = companyIndex
    @JvmName("getConnectTimeoutSecondsOf") fun getConnectTimeoutSeconds() = connectTimeoutSeconds
    @JvmName("getGameLanguageOf") fun getGameLanguage() = gameLanguage
    @JvmName("getHiveCertificationKeyOf") fun getHiveCertificationKey() = hiveCertificationKey
    @JvmName("getHiveCommunityUrlOf") fun getHiveCommunityUrl() = hiveCommunityUrl
    @JvmName("getHiveCountryOf") fun getHiveCountry() = hiveCountry
    @JvmName("getInterfaceVersionOf") fun getInterfaceVersion() = interfaceVersion
    @JvmName("getMetaDataOf") fun getMetaData() = metaData
    @JvmName("getReadTimeoutSecondsOf") fun getReadTimeoutSeconds() = readTimeoutSeconds
    @JvmName("getSdkVersionOf") fun getSdkVersion() = sdkVersion
    @JvmName("getServerIdOf") fun getServerId() = serverId
    @JvmName("getTimezoneOf") fun getTimezone() = timezone
    @JvmName("getWechatPaymentKeyOf") fun getWechatPaymentKey() = wechatPaymentKey
    @JvmName("getZoneOf") fun getZone() = zone
    /**
     * These setters go through the property setters, so their rules still hold: setHiveCountry
     * keeps only the first value, setGameLanguage normalizes and persists, and setAgeGateU13
     * writes the file only on change.
     */
    @JvmName("setAdjustInfo1Of") fun setAdjustInfo1(value: String) { adjustInfo1 = value }
    @JvmName("setAdjustInfo2Of") fun setAdjustInfo2(value: String) { adjustInfo2 = value }
    @JvmName("setAdjustInfo3Of") fun setAdjustInfo3(value: String) { adjustInfo3 = value }
    @JvmName("setAdjustInfo4Of") fun setAdjustInfo4(value: String) { adjustInfo4 = value }
    @JvmName("setAdjustKeyOf") fun setAdjustKey(value: String) { adjustKey = value }
    @JvmName("setAdjustSecretIdOf") fun setAdjustSecretId(value: String) { adjustSecretId = value }
    @JvmName("setAgeGateU13Of") fun setAgeGateU13(value: Boolean) { ageGateU13 = value }
    @JvmName("setAppIdOf") fun setAppId(value: String) { appId = value }
    @JvmName("setAppsflyerKeyOf") fun setAppsflyerKey(value: String) { appsflyerKey = value }
    @JvmName("setCompanyOf") fun setCompany(value: String) { company = value }
    @JvmName("setCompanyIndexOf") fun setCompanyIndex(value: Int) { companyIndex = value }
    @JvmName("setConnectTimeoutSecondsOf") fun setConnectTimeoutSeconds(value: Int) { connectTimeoutSeconds = value }
    @JvmName("setGameLanguageOf") fun setGameLanguage(value: String) { gameLanguage = value }
    @JvmName("setGoogleServerClientIdOf") fun setGoogleServerClientId(value: String) { googleServerClientId = value }
    @JvmName("setHiveCertificationKeyOf") fun setHiveCertificationKey(value: String) { hiveCertificationKey = value }
    @JvmName("setHiveCommunityUrlOf") fun setHiveCommunityUrl(value: String) { hiveCommunityUrl = value }
    @JvmName("setHiveCountryOf") fun setHiveCountry(value: String) { hiveCountry = value }
    @JvmName("setReadTimeoutSecondsOf") fun setReadTimeoutSeconds(value: Int) { readTimeoutSeconds = value }
    @JvmName("setSdkVersionOf") fun setSdkVersion(value: String) { sdkVersion = value }
    @JvmName("setServerIdOf") fun setServerId(value: String) { serverId = value }
    @JvmName("setSingularKeyOf") fun setSingularKey(value: String) { singularKey = value }
    @JvmName("setTimezoneOf") fun setTimezone(value: JSONObject) { timezone = value }
    @JvmName("setWechatPaymentKeyOf") fun setWechatPaymentKey(value: String) { wechatPaymentKey = value }
    @JvmName("setWechatSecretOf") fun setWechatSecret(value: String) { wechatSecret = value }
    @JvmName("setZoneOf") fun setZone(value: ZoneType) { zone = value }
}
