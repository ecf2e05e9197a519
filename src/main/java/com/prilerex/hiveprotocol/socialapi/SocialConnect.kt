/*
 * Sends a social-connect request through SocialApi. toCoreRequest sets the connect URL and lets
 * the base class encode the body. toResponse stores a SocialConnectResponse, which adds nothing to
 * the base error_code and error_msg parsing.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class SocialConnect: SocialApi() {
    lateinit var response: SocialConnectResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.socialConnect
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = SocialConnectResponse(coreResponse)
    }

    class SocialConnectResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {

    }
}
