package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/**
 * Sends the Facebook token so the server links the Facebook friends; the reply carries only the shared error code and message.
 */
class FriendsFacebookRequest : SocialFriendApi() {
    /**
     * Adds no field of its own; everything comes from SocialFriendApiResponse.
     */
    class FriendsFacebookRequestResponse(coreResponse: Response)
        : SocialFriendApi.SocialFriendApiResponse(coreResponse)

    lateinit var response : FriendsFacebookRequestResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsFacebookRequest
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Reading response before this line runs throws, since it is lateinit.
        response = FriendsFacebookRequestResponse(coreResponse)
    }
}
