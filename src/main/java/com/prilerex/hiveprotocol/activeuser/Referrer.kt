/*
 * Builds the active-user request that reports a referrer and wraps its reply. Keys go into
 * jsonBody at construction, and toCoreRequest sets the endpoint before handing off to the parent.
 * toResponse fills response, which throws if read earlier.
 */
package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Referrer : ActiveUser() {

    lateinit var response: ReferrerResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_appversion)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_hive_country)
        jsonBody.put(HiveKeys.KEY_referrer)
        jsonBody.put(HiveKeys.KEY_server_id)
        jsonBody.put(HiveKeys.KEY_timezone)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.referrer
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ReferrerResponse(coreResponse)
    }

    /**
     * Adds no fields of its own, so success and error details come only from ActiveUserResponse.
     */
    class ReferrerResponse(coreResponse: Response) : ActiveUserResponse(coreResponse)
}
