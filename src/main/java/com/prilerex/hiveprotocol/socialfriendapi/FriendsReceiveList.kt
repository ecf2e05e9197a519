package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/**
 * Friend requests the user received; the reply is read from contentJSONObject.
 */
class FriendsReceiveList : SocialFriendApi() {
    /**
     * Adds no field; callers read the received requests from contentJSONObject themselves.
     */
    class FriendsReceiveListResponse(coreResponse: Response)
        : SocialFriendApi.SocialFriendApiResponse(coreResponse)

    lateinit var response : FriendsReceiveListResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsReceiveList
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Lateinit: reading response before this throws.
        response = FriendsReceiveListResponse(coreResponse)
    }
}
