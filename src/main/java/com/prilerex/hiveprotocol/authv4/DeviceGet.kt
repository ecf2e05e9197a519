/*
 * Fetches a player's device list and phone details. Only appid and player_id go in the body, and
 * toCoreRequest sets the device-get endpoint on coreRequest. toResponse runs the base handling
 * before DeviceGetResponse unpacks data into typed fields.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject

class DeviceGet : AuthV4() {

    init {
        put(jsonBody,HiveKeys.KEY_appid)
        put(jsonBody,HiveKeys.KEY_player_id)
    }

    lateinit var response: DeviceGetResponse
        private set




    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.deviceGet
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceGetResponse(coreResponse)
    }

    class DeviceGetResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        var device: JSONArray? = null
        var playerId: Long = 0
        var phoneCode: String = ""
        var phoneNumber: String = ""
        var data: JSONObject? = null
        init {
            // Nothing is read unless the result succeeded, which leaves playerId 0, both phone
            // strings empty and device null.
            if(isSuccess){
                try {
                    data = contentJSONObject.optJSONObject("data")
                    if(data != null){
                        // optLong falls back to 0 when player_id is absent or not numeric, so
                        // {"player_id":"12"} gives 12 and a missing key gives 0.
                        playerId = data?.optLong("player_id") ?: 0
                        phoneCode = data?.optString("phone_code") ?: ""
                        phoneNumber = data?.optString("phone_number") ?: ""
                        device = data?.optJSONArray("device")
                    }
                }catch(e : Exception){
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }
}
