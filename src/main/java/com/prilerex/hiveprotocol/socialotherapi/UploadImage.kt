/*
 * Makes the image upload call. The url is set from UrlManager.SocialOtherApi.uploadImage before
 * delegating, and each handled reply replaces the previous UploadImagedResponse.
 */
package com.prilerex.hiveprotocol.socialotherapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class UploadImage : SocialOtherApi() {
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialOtherApi.uploadImage
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // Base handling runs first, so if it throws, response keeps its earlier value or stays
        // unset.
        super.toResponse(coreResponse)
        response = UploadImagedResponse(coreResponse)
    }

    lateinit var response: UploadImagedResponse
        private set

    class UploadImagedResponse(coreResponse: Response) : SocialOtherApiResponse(coreResponse) {

    }
}
