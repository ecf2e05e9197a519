/*
 * Extension helpers that write HiveKeys entries into a JSONObject while guarding against nulls and
 * exceptions. Every write goes through putCheck, which uses checkJsonNull to turn a Kotlin null
 * into JSONObject.NULL. If org.json rejects a value, putCheck logs a warning and stores
 * JSONObject.NULL instead. putCI and putHiveTimeZone fill only keys that isNull reports as missing
 * or null, so values the caller set earlier are kept. The @JvmName wrappers expose the same
 * operations as static functions that take the JSONObject as their first argument.
 */
package com.prilerex.hivecore

import org.json.JSONObject

fun JSONObject.put(key: HiveKeys): JSONObject {
    // Stores JSONObject.NULL, so the key is present but isNull still returns true for it.
    return putCheck(key.value, JSONObject.NULL)
}

@JvmName("putKey")
fun put(json: JSONObject, key: HiveKeys): JSONObject = json.put(key)

fun JSONObject.put(key: HiveKeys, value: Any?): JSONObject {
    when (key) {
        HiveKeys.KEY_language,
        HiveKeys.KEY_game_language,
        HiveKeys.KEY_device_country,
        HiveKeys.KEY_hive_country,
        HiveKeys.KEY_server_id,
        HiveKeys.KEY_sdk_version,
        HiveKeys.KEY_timezone,
        HiveKeys.KEY_analytics_id,
        HiveKeys.KEY_app_version,
        HiveKeys.KEY_is_url_encode,
        HiveKeys.KEY_mac,
        HiveKeys.KEY_mcc,
        HiveKeys.KEY_mnc,
        HiveKeys.KEY_mq_mac,
        HiveKeys.KEY_mq_mcc,
        HiveKeys.KEY_mq_mnc,
        HiveKeys.KEY_mq_imei,
        HiveKeys.KEY_oq_mac,
        HiveKeys.KEY_oq_mcc,
        HiveKeys.KEY_oq_mnc-> {
            // these keys are skipped when the value is null
            val v = checkJsonNull(value)
            // For the listed keys, a null value leaves the object unchanged and falls through to
            // return this, so an earlier value survives; put(KEY_mcc, null) after put(KEY_mcc,
            // "450") keeps "450".
            if (JSONObject.NULL != v) {
                return putCheck(key.value, v)
            }
        }
    else-> {
        // Any other key is always written, and a null value overwrites an earlier value with
        // JSONObject.NULL.
        return putCheck(key.value, value)
    }
    }
    return this
}

@JvmName("putKeyValue")
fun put(json: JSONObject, key: HiveKeys, value: Any?): JSONObject = json.put(key, value)

fun JSONObject.putCI(): JSONObject {
    // isNull is true for both an absent key and one holding JSONObject.NULL, so only non-null
    // caller values block the default; a null source value is stored as JSONObject.NULL.
    if (isNull(HiveKeys.KEY_language.value)) putCheck(HiveKeys.KEY_language.value, Platform.language)
    if (isNull(HiveKeys.KEY_game_language.value)) putCheck(HiveKeys.KEY_game_language.value, Configuration.gameLanguage)
    if (isNull(HiveKeys.KEY_device_country.value)) putCheck(HiveKeys.KEY_device_country.value, Platform.country)
    if (isNull(HiveKeys.KEY_hive_country.value)) putCheck(HiveKeys.KEY_hive_country.value, Configuration.hiveCountry)
    if (isNull(HiveKeys.KEY_server_id.value)) putCheck(HiveKeys.KEY_server_id.value, Configuration.serverId)
    if (isNull(HiveKeys.KEY_sdk_version.value)) putCheck(HiveKeys.KEY_sdk_version.value, Configuration.sdkVersion)
    if (isNull(HiveKeys.KEY_interface_version.value)) putCheck(HiveKeys.KEY_interface_version.value, Configuration.interfaceVersion)
    if (isNull(HiveKeys.KEY_build_time.value)) putCheck(HiveKeys.KEY_build_time.value, Configuration.sdkBuildTime)
    if (isNull(HiveKeys.KEY_timezone.value)) putCheck(HiveKeys.KEY_timezone.value, Configuration.timezone)
    if (isNull(HiveKeys.KEY_analytics_id.value)) putCheck(HiveKeys.KEY_analytics_id.value, Configuration.analyticsId)
    if (isNull(HiveKeys.KEY_app_version.value)) putCheck(HiveKeys.KEY_app_version.value, Product.buildVersion)
    // The age gate key is written only when the flag is true; when it is false the key is left
    // absent or null.
    if (isNull(HiveKeys.KEY_age_gate_u13.value)) if (Configuration.ageGateU13) putCheck(HiveKeys.KEY_age_gate_u13.value, true)
    if (isNull(HiveKeys.KEY_is_url_encode.value)) putCheck(HiveKeys.KEY_is_url_encode.value, Configuration.isUrlEncode)
    return this
}

@JvmName("putCIOf")
fun putCI(json: JSONObject): JSONObject = json.putCI()

/**
 * Only reserves the timezone keys with JSONObject.NULL placeholders; it fills in no actual
 * timezone data.
 */
fun JSONObject.putHiveTimeZone(): JSONObject {
    // timezone info
    if (isNull(HiveKeys.KEY_zone_id.value)) put(HiveKeys.KEY_zone_id)
    if (isNull(HiveKeys.KEY_country_code.value)) put(HiveKeys.KEY_country_code)
    if (isNull(HiveKeys.KEY_zone_name.value)) put(HiveKeys.KEY_zone_name)
    if (isNull(HiveKeys.KEY_country_name.value)) put(HiveKeys.KEY_country_name)
    if (isNull(HiveKeys.KEY_abbreviation.value)) put(HiveKeys.KEY_abbreviation)
    if (isNull(HiveKeys.KEY_gmt_offset.value)) put(HiveKeys.KEY_gmt_offset)
    if (isNull(HiveKeys.KEY_dst.value)) put(HiveKeys.KEY_dst)
    if (isNull(HiveKeys.KEY_ip.value)) put(HiveKeys.KEY_ip)
    return this
}

@JvmName("putHiveTimeZoneOf")
fun putHiveTimeZone(json: JSONObject): JSONObject = json.putHiveTimeZone()

/**
 * jsonObject.putCheck check with exceptionCase.
 *
 * @param name(String)
 * @param value(Object)
 */
fun JSONObject.putCheck(name: String, value: Any?): JSONObject {
    return try {
        // org.json's put throws for non-finite numbers such as a NaN Double, which the catch below
        // handles.
        put(name, checkJsonNull(value))
    } catch (e: Exception) {
        Logger.coreLog("key: " + name + " Exception - " + e, Logger.LogType.Warning)
        // The key is still recorded, as JSONObject.NULL, so callers can see it was attempted.
        put(name, JSONObject.NULL)
    }
}

/**
 * return JSONObject.NULL when ref is null
 *
 * @param ref(Object): Obj
 * @return(Object):Return Object
 */
fun checkJsonNull(ref: Any?): Any {
    // Non-null values are returned unchanged.
    return ref ?: JSONObject.NULL
}
