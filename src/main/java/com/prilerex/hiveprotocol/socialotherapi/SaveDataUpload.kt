/*
 * Makes the upload call for save data. toCoreRequest first writes the saveDataUpload url into the
 * inherited coreRequest, then returns whatever the base toCoreRequest builds.
 */
package com.prilerex.hiveprotocol.socialotherapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class SaveDataUpload : SocialOtherApi() {
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialOtherApi.saveDataUpload
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SaveDataUploadResponse(coreResponse)
    }

    lateinit var response: SaveDataUploadResponse
        private set

    /**
     * This adds no members to SocialOtherApiResponse, so all of its data comes from the base
     * class.
     */
    class SaveDataUploadResponse(coreResponse: Response) : SocialOtherApiResponse(coreResponse) {

    }
}
