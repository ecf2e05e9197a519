/*
 * Builds the config request in the ActiveUser family. The init block fills jsonBody from HiveKeys,
 * including timestamp and timezone offset. toCoreRequest sets the config URL, and toResponse
 * stores the reply as a GetConfigResponse.
 */
package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class GetConfig : ActiveUser() {

    lateinit var response: GetConfigResponse
        private set
    /**
     * Adds nothing to ActiveUserResponse, so callers read this reply only through base class
     * members.
     */
    class GetConfigResponse(coreResponse: Response) : ActiveUser.ActiveUserResponse(coreResponse)
    init {
        jsonBody.put(HiveKeys.KEY_agreement_sms)
        jsonBody.put(HiveKeys.KEY_agreement_version)
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_appversion)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_hive_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_mdn)
        jsonBody.put(HiveKeys.KEY_platform)
        jsonBody.put(HiveKeys.KEY_server_id)
        jsonBody.put(HiveKeys.KEY_timestamp)
        jsonBody.put(HiveKeys.KEY_timezone)
        jsonBody.put(HiveKeys.KEY_timezone_offset)
    }

    override fun toCoreRequest(): Request {
        // The URL is set before delegating, so the base method works with the config endpoint
        // already in coreRequest.
        coreRequest.url = UrlManager.ActiveUser.getConfig
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetConfigResponse(coreResponse)
    }
}
