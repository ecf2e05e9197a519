/*
 * Sends the friends-reject call: toCoreRequest sets its endpoint URL, then the shared
 * SocialFriendApi step builds the body and headers, and toResponse keeps the parsed reply.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class FriendsRejectRequest : SocialFriendApi() {
    class MessageNotiCountResponse(coreResponse: Response)
        : SocialFriendApi.SocialFriendApiResponse(coreResponse)

    /**
     * Unset until toResponse runs; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var response : MessageNotiCountResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsRejectRequest
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MessageNotiCountResponse(coreResponse)
    }
}
