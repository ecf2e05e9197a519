/*
 * Sends a request whose address is subPath appended to the base undefined-request URL. A blank
 * subPath, meaning the default empty string or only whitespace, sends to the device-registered URL
 * instead. The stored response carries only the base error_code and error_msg.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class UndefinedRequest: SocialApi() {
    lateinit var response: UndefinedRequestResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = if (subPath.isBlank()) UrlManager.SocialApi.deviceRegistered else UrlManager.SocialApi.undefinedRequest + subPath
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = UndefinedRequestResponse(coreResponse)
    }

    class UndefinedRequestResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {

    }
}
