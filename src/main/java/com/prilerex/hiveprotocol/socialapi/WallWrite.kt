/*
 * Points the inherited coreRequest at the wallWrite endpoint and adds no body fields of its own.
 * Once the base class has handled the reply, it wraps that reply in WallWriteResponse, which adds
 * nothing to SocialApiResponse.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

@Suppress("unused")
class WallWrite : SocialApi() {
    /**
     * Unset until toResponse completes, so reading it earlier throws.
     */
    lateinit var response: WallWriteResponse

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.wallWrite
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = WallWriteResponse(coreResponse)
    }

    // Nested classes =============================================================================

    class WallWriteResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
