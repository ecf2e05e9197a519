/*
 * Same flow as GetToken, with the same ten body keys, but aimed at UrlManager.AuthV4.getUid.
 * toCoreRequest fixes the URL and delegates to the base class. toResponse wraps the reply in a
 * GetUidResponse that adds nothing to AuthV4Response.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class GetUid : AuthV4() {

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
     * Setting the URL before calling super makes the returned request carry this endpoint.
     */
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.getUid
        return super.toCoreRequest()
    }

    /**
     * Only assigned in toResponse, so it must not be read before a reply has been handled.
     */
    lateinit var response: GetUidResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetUidResponse(coreResponse)
    }

    class GetUidResponse (coreResponse: Response) : AuthV4Response(coreResponse) {

    }

}
