/*
 * Sends the friends-request call: the URL is set before super.toCoreRequest serializes the shared
 * body, and the reply counts as a success only when the server's error_code is 0.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class FriendsRequest : SocialFriendApi() {
    class FriendsRequestResponse(coreResponse: Response)
        : SocialFriendApi.SocialFriendApiResponse(coreResponse)

    lateinit var response : FriendsRequestResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsRequest
        return super.toCoreRequest()
    }

    /**
     * The base toResponse does nothing; the reply is parsed in the response constructor.
     */
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsRequestResponse(coreResponse)
    }
}
