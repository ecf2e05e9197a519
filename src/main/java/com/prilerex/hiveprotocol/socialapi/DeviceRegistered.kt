/*
 * Wraps one social API call whose request goes to UrlManager.SocialApi.deviceRegistered. The
 * response is wrapped without any extra parsing beyond SocialApiResponse, and it is reachable
 * through response once toResponse has run.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class DeviceRegistered : SocialApi() {
    class DeviceRegisteredResponse(coreResponse : Response) : SocialApiResponse(
        coreResponse
    )

    lateinit var response : DeviceRegisteredResponse
        private set

    /**
     * The endpoint is assigned before the base class finishes the request, so coreRequest already
     * has it.
     */
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.deviceRegistered
        return super.toCoreRequest()
    }

    /**
     * The base class handles the response first; response stays uninitialized, and throws on
     * access, until this completes.
     */
    override fun toResponse(coreResponse : Response) {
        super.toResponse(coreResponse)
        response = DeviceRegisteredResponse(
            coreResponse
        )
    }
}
