/*
 * Wraps one social API call whose request goes to UrlManager.SocialApi.acaLoginPlayGamesService.
 * The response body gets no parsing beyond what the shared SocialApiResponse base does, and it is
 * exposed through response once toResponse has run.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class AcaLoginPlayGamesService : SocialApi() {
    class AcaLoginPlayGamesServiceResponse(coreResponse : Response) : SocialApiResponse(coreResponse)

    lateinit var response : AcaLoginPlayGamesServiceResponse
        private set

    /**
     * The URL is assigned before delegating, so it is already on coreRequest whatever
     * super.toCoreRequest then does with it.
     */
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.acaLoginPlayGamesService
        return super.toCoreRequest()
    }

    /**
     * The base class handles the core response first, then the typed wrapper is stored; reading
     * response before this call throws UninitializedPropertyAccessException.
     */
    override fun toResponse(coreResponse : Response) {
        super.toResponse(coreResponse)
        response = AcaLoginPlayGamesServiceResponse(coreResponse)
    }
}
