/*
 * Performs a combined provision call that sends device id, locale, app, OS, device and agreement
 * fields, and reads back a device id, a maintenance list and a mirror domain. The constructor
 * fills jsonBody, and toCoreRequest sets UrlManager.Provision.integration and delegates.
 * toResponse runs the base handling and then builds IntegrationResponse, which also pushes any
 * mirror object into UrlManager.
 */
package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject

class Integration: Provision() {
    lateinit var response: IntegrationResponse
        private set

    class IntegrationResponse(coreResponse: Response): ProvisionResponse(coreResponse) {
        /**
         * Stays empty when the call fails, when "data" is missing or when "did" is absent, since
         * optString returns an empty string for a missing key.
         */
        var did: String = ""
        var maintenanceInfoJSONArray: JSONArray? = null
        var mirrorDomainJSONObject: JSONObject? = null
        init {
            if (isSuccess) {
                try {
                    contentJSONObject.optJSONObject("data")?.let { _data ->
                        did = _data.optString("did")
                        maintenanceInfoJSONArray = _data.optJSONArray("maintenance")
                        // UrlManager is updated before the field is set, so if setMirrorUrl
                        // throws, mirrorDomainJSONObject stays null and the catch sets resultCode
                        // to -1 while did and the maintenance array keep their values.
                        _data.optJSONObject("mirror")?.let {
                            UrlManager.setMirrorUrl(it)
                            mirrorDomainJSONObject = it
                        }
                    }
                }
                catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    init {
        with(jsonBody) {
            // No timestamp key is sent, unlike the other requests in this package.
            put(HiveKeys.KEY_did)
            put(HiveKeys.KEY_appid)
            put(HiveKeys.KEY_device_country)
            put(HiveKeys.KEY_hive_country)
            put(HiveKeys.KEY_language)
            put(HiveKeys.KEY_game_language)
            put(HiveKeys.KEY_app_version)
            put(HiveKeys.KEY_sdk_version)
            put(HiveKeys.KEY_os)
            put(HiveKeys.KEY_os_version)
            put(HiveKeys.KEY_os_api_level)
            put(HiveKeys.KEY_device_model)
            put(HiveKeys.KEY_advertising_id)
            put(HiveKeys.KEY_android_id)
            put(HiveKeys.KEY_mdn)
            put(HiveKeys.KEY_timezone_offset)
            put(HiveKeys.KEY_agreement)
            put(HiveKeys.KEY_download)
            put(HiveKeys.KEY_hive_certification_key)
        }
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.integration

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = IntegrationResponse(coreResponse)
    }
}
