/*
 * Requests the get-idp-uid endpoint with the same body keys as Disconnect and keeps the reply's
 * "data" array in GetIdpUidResponse. Construction adds the keys, toCoreRequest sets the URL before
 * the base build, and toResponse creates the typed response after the base handling.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class GetIdpUid : AuthV4() {
    class GetIdpUidResponse(coreResponse: Response) :
        AuthV4Response(coreResponse) {
        /**
         * Stays null when the reply failed or when its "data" is missing or not an array, since
         * optJSONArray returns null in those cases; callers must check it before iterating.
         */
        var data: JSONArray? = null

        init {
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONArray("data")
                } catch (e: Exception) {
                    // A failure reading the content is logged as a warning and marks the response
                    // with resultCode -1 and an "[Exception]" message.
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    lateinit var response: GetIdpUidResponse
        private set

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
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.getIdpUid
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        this.response = GetIdpUidResponse(coreResponse)
    }
}
