package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/**
 * ua/user: the invitation (user acquisition) data of the current user; read from contentJSONObject.
 */
class UaUser : PromotionV2() {
    class UaUserResponse(coreResponse: Response) : PromotionV2Response(coreResponse)

    lateinit var response: UaUserResponse
        private set

    override fun toCoreRequest(): Request {
        // Set before delegating, so the built request targets the ua user path.
        coreRequest.url = UrlManager.PromotionV2.uaUser
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Reading response before toResponse ran throws; it is an unset lateinit until here.
        response = UaUserResponse(coreResponse)
    }
}
