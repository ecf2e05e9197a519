/*
 * Verifies an SMS code. The body carries appid, player_id, signature and code, toCoreRequest
 * targets the SMS-verify endpoint, and toResponse stores the reply.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class SmsVerify : AuthV4() {
    lateinit var response: SmsVerifyResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_signature)
        jsonBody.put(HiveKeys.KEY_code)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.smsVerify
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SmsVerifyResponse(coreResponse)
    }

    /**
     * Adds no fields of its own, so callers read the outcome only from what AuthV4Response
     * exposes.
     */
    class SmsVerifyResponse(coreResponse: Response) : AuthV4Response(coreResponse)
}
