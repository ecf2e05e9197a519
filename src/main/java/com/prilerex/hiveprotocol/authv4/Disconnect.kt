/*
 * Sends the disconnect request and wraps the reply in a DisconnectResponse that reads nothing
 * beyond AuthV4Response. The body carries appid, did, sdk_version, os_version, os_api_level, os,
 * device_model, country, game_language, player_id, idp_user_id and idp_id.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Disconnect : AuthV4() {
    class DisconnectResponse(coreResponse: Response) :
        AuthV4Response(coreResponse)

    lateinit var response: DisconnectResponse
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
        coreRequest.url = UrlManager.AuthV4.disconnect
        return super.toCoreRequest()
    }

    /**
     * response is assigned only here, after super.toResponse, so it stays uninitialized until a
     * reply has been handled.
     */
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        this.response = DisconnectResponse(coreResponse)
    }
}
