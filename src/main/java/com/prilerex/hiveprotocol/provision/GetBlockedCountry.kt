/*
 * Builds a provision request carrying the app id, timestamp, timezone offset and certification
 * key, aimed at UrlManager.Provision.getBlockedCountry, and parses the reply. The constructor
 * fills jsonBody. toCoreRequest sets the URL before the base class builds the request. toResponse
 * lets the base class handle the raw reply before wrapping it.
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

class GetBlockedCountry: Provision() {
    /**
     * Reading this before toResponse has run throws UninitializedPropertyAccessException.
     */
    lateinit var response: GetBlockedCountryResponse
        private set

    class GetBlockedCountryResponse(coreResponse: Response): ProvisionResponse(coreResponse) {
        var maintenanceInfoJSONArray: JSONArray? = null
        var data: JSONObject? = null
        init {
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONObject("data")
                    // With {"data":{"maintenance":[...]}} both fields are set; if "data" has no
                    // "maintenance" array, data is kept and maintenanceInfoJSONArray stays null.
                    data?.let { _data ->
                        maintenanceInfoJSONArray = _data.optJSONArray("maintenance")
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
            put(HiveKeys.KEY_appid)
            put(HiveKeys.KEY_timestamp)
            put(HiveKeys.KEY_timezone_offset)
            put(HiveKeys.KEY_hive_certification_key)
        }
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.getBlockedCountry

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetBlockedCountryResponse(coreResponse)
    }
}
