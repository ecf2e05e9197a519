/*
 * Targets the userModify endpoint. jsonBody receives HiveKeys.KEY_comment through the hivecore put
 * extension when the object is built. toResponse wraps the reply in DeviceUsePgsResponse, which
 * adds no fields to SocialApiResponse.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

@Suppress("unused")
class UserModify : SocialApi() {
    /**
     * Assigned only by toResponse, so reading it before then throws.
     */
    lateinit var response: DeviceUsePgsResponse

    init {
        jsonBody.put(HiveKeys.KEY_comment)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.userModify
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = DeviceUsePgsResponse(coreResponse)
    }

    // Nested classes =============================================================================

    class DeviceUsePgsResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
