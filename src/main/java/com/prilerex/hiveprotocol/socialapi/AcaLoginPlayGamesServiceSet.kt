/*
 * Wraps one social API call whose request goes to
 * UrlManager.SocialApi.acaLoginPlayGamesServiceSet. The response body gets no parsing beyond the
 * shared SocialApiResponse base, and it is exposed through response after toResponse.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class AcaLoginPlayGamesServiceSet : SocialApi() {
    class AcaLoginPlayGamesServiceSetResponse(coreResponse : Response) : SocialApiResponse(coreResponse)

    lateinit var response : AcaLoginPlayGamesServiceSetResponse
        private set

    /**
     * The URL is set before delegating, so coreRequest carries this endpoint when the base class
     * processes it.
     */
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.acaLoginPlayGamesServiceSet
        return super.toCoreRequest()
    }

    /**
     * The wrapper is created only after the base has handled the response; until then response is
     * uninitialized and reading it throws.
     */
    override fun toResponse(coreResponse : Response) {
        super.toResponse(coreResponse)
        response = AcaLoginPlayGamesServiceSetResponse(coreResponse)
    }
}
