/*
 * Requests maintenance information for the app, language, device, country and server, then exposes
 * the reply's "data" object and its "maintenance" array. The constructor fills jsonBody, and
 * toCoreRequest points coreRequest at UrlManager.Provision.getMaintenance before the base class
 * finishes it. toResponse runs the base handling first, then builds GetMaintenanceResponse.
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

class GetMaintenance: Provision() {
    /**
     * Unset until toResponse runs; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var response: GetMaintenanceResponse
        private set

    class GetMaintenanceResponse(coreResponse: Response): ProvisionResponse(coreResponse) {
        var maintenanceInfoJSONArray: JSONArray? = null
        var data: JSONObject? = null
        init {
            // On a failed result both data and maintenanceInfoJSONArray stay null.
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONObject("data")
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

            put(HiveKeys.KEY_language)
            put(HiveKeys.KEY_game_language)

            put(HiveKeys.KEY_did)
            put(HiveKeys.KEY_timezone_offset)
            put(HiveKeys.KEY_timestamp)

            put(HiveKeys.KEY_hive_country)
            put(HiveKeys.KEY_server_id)

            put(HiveKeys.KEY_hive_certification_key)
        }
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.getMaintenance

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetMaintenanceResponse(coreResponse)
    }
}
