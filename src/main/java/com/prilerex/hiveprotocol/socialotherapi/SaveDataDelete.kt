/*
 * Makes the save-data delete call. toCoreRequest writes the saveDataDelete url into the inherited
 * coreRequest before the base builds the Request, and toResponse keeps the reply as a typed
 * wrapper.
 */
package com.prilerex.hiveprotocol.socialotherapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class SaveDataDelete : SocialOtherApi() {
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialOtherApi.saveDataDelete
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SaveDataDeleteResponse(coreResponse)
    }

    /**
     * Only toResponse sets this, so reading it before a reply is handled throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: SaveDataDeleteResponse
        private set

    class SaveDataDeleteResponse(coreResponse: Response) : SocialOtherApiResponse(coreResponse) {

    }
}
