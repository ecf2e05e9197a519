package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

/**
 * Invitations the user received (message/get_invitations); the people are "friend_list", the whole reply is contentJSONObject.
 */
class FriendsInvite : SocialFriendApi() {
    class FriendsInviteResponse(coreResponse: Response)
        : SocialFriendApi.SocialFriendApiResponse(coreResponse) {
        /**
         * Only the people list is picked out; null if "friend_list" is absent or not an array.
         * Other invitation fields stay in contentJSONObject.
         */
        val friendJsonArray: JSONArray? = contentJSONObject.optJSONArray("friend_list")
    }

    lateinit var response : FriendsInviteResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsInvite
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Lateinit; earlier reads throw.
        response = FriendsInviteResponse(coreResponse)
    }
}
