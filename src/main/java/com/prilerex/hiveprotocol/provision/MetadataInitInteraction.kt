/*
 * Fetches app metadata and copies parts of it into the shared Configuration: the whole data
 * object, hive country, timezone, white list and android-on-PC flag. The constructor fills
 * jsonBody, and toCoreRequest sets the URL and marks the body as JSON before the base class builds
 * the request. toResponse runs the base handling, then builds the response, and that construction
 * writes Configuration.
 */
package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject

class MetadataInitInteraction: Provision() {
    lateinit var response: MetadataInitInteractionResponse
        private set

    class MetadataInitInteractionResponse(coreResponse: Response): ProvisionResponse(coreResponse) {
        var maintenanceInfoJSONArray: JSONArray? = null
        var dataJSONObject: JSONObject? = null
        init {
            if (isSuccess) {
                try {
                    contentJSONObject.optJSONObject("data")?.let { _data ->
                        dataJSONObject = _data

                        // Stored before any other field is read, so even if a later step throws,
                        // Configuration.metaData already holds the new object.
                        Configuration.metaData = _data

                        maintenanceInfoJSONArray = _data.optJSONArray("maintenance")
                        // Overwritten on every successful reply that has "data"; an absent
                        // "hive_country" sets it to an empty string.
                        Configuration.hiveCountry = _data.optString("hive_country")
                        // Timezone and white list are replaced only when present with the right
                        // JSON type; otherwise the previous Configuration values stay.
                        _data.optJSONObject("timezone")?.let { Configuration.timezone = it }
                        _data.optJSONArray("white_list")?.let { Configuration.whiteListDomains = it.toString() }
                        Configuration.androidOnPc = convertProvisionFlagResponse(_data.optString("android_on_pc"))
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    init {
        with(jsonBody) {
            put(HiveKeys.KEY_appid)
            put(HiveKeys.KEY_app_version)
            put(HiveKeys.KEY_os)
            put(HiveKeys.KEY_sdk_version)

            put(HiveKeys.KEY_country)
            put(HiveKeys.KEY_device_country)

            put(HiveKeys.KEY_os_version)

            put(HiveKeys.KEY_timestamp)
            put(HiveKeys.KEY_timezone_offset)

            put(HiveKeys.KEY_hive_certification_key)
        }
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.metadataInitInteraction
        coreRequest.contentType = Request.ContentType.JSON

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MetadataInitInteractionResponse(coreResponse)
    }
}
