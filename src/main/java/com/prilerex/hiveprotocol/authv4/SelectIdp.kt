/*
 * Sends the device and app details together with player and idp keys to
 * UrlManager.AuthV4.selectIdp and keeps the reply's "data" object. The body keys are registered in
 * init, so every instance carries the same key set. toCoreRequest then sets the URL and delegates,
 * and toResponse must run before response is read.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class SelectIdp : AuthV4() {

    /**
     * Thirteen keys in all. The last three (idp user id, idp id, player) set this body apart from
     * GetToken's.
     */
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_sdk_version)
        jsonBody.put(HiveKeys.KEY_os_version)
        jsonBody.put(HiveKeys.KEY_os_api_level)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_device_model)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_idp_user_id)
        jsonBody.put(HiveKeys.KEY_idp_id)
        jsonBody.put(HiveKeys.KEY_player)
    }

    override fun toCoreRequest(): Request {
        // The URL has to be on coreRequest before the base class builds the request.
        coreRequest.url = UrlManager.AuthV4.selectIdp
        return super.toCoreRequest()
    }

    lateinit var response: SelectIdpResponse
        private set

    /**
     * The base class handles the core response before the typed wrapper reads it.
     */
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SelectIdpResponse(coreResponse)
    }

    class SelectIdpResponse (coreResponse: Response) : AuthV4Response(coreResponse) {

        /**
         * Null unless the reply succeeded and contains a "data" object.
         */
        var data: JSONObject? = null

        init {
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONObject("data")
                } catch (e: Exception) {
                    // A thrown exception turns the response into a failure: resultCode is -1 and
                    // resultMsg holds "[Exception] " plus the exception text.
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

}
