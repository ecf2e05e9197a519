/*
 * Builds the request for the UrlManager.AuthV4.getToken endpoint and wraps its reply. The init
 * block registers the device, app and player keys for the JSON body, toCoreRequest sets the URL,
 * and toResponse stores the reply as a GetTokenResponse, which adds no fields to AuthV4Response.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class GetToken : AuthV4() {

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
    }

    /**
     * Sets the URL on coreRequest first, then returns whatever the base class builds from it.
     */
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.getToken
        return super.toCoreRequest()
    }

    /**
     * Uninitialized until toResponse runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: GetTokenResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetTokenResponse(coreResponse)
    }

    class GetTokenResponse (coreResponse: Response) : AuthV4Response(coreResponse) {

    }

}
