/*
 * Makes the download call the same way. The url comes from
 * UrlManager.SocialOtherApi.saveDataDownload, and the core response is wrapped only after the base
 * class has handled it.
 */
package com.prilerex.hiveprotocol.socialotherapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class SaveDataDownload : SocialOtherApi() {
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialOtherApi.saveDataDownload
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SaveDataDownloadResponse(coreResponse)
    }

    /**
     * This is assigned only after toResponse runs, so it cannot be read before a reply arrives.
     */
    lateinit var response: SaveDataDownloadResponse
        private set

    class SaveDataDownloadResponse(coreResponse: Response) : SocialOtherApiResponse(coreResponse) {

    }
}
