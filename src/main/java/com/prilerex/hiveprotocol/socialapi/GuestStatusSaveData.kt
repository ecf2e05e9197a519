/*
 * Wraps the social API call sent to UrlManager.SocialApi.guestStatusSaveData. Its response gets
 * only the shared SocialApiResponse handling and is available through response after toResponse.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class GuestStatusSaveData : SocialApi() {
    class GuestStatusSaveDataResponse(coreResponse : Response) : SocialApiResponse(coreResponse)

    lateinit var response : GuestStatusSaveDataResponse
        private set

    /**
     * The endpoint is placed on coreRequest before the base class completes the request.
     */
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.guestStatusSaveData
        return super.toCoreRequest()
    }

    /**
     * The base class processes the response first, and response stays uninitialized until then.
     */
    override fun toResponse(coreResponse : Response) {
        super.toResponse(coreResponse)
        response = GuestStatusSaveDataResponse(coreResponse)
    }

}
