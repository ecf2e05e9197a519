package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

/**
 * Friends of the user in this game; the list is "friend_list".
 */
class FriendsInGame : SocialFriendApi() {
    class FriendsInGameResponse(coreResponse: Response)
        : SocialFriendApi.SocialFriendApiResponse(coreResponse) {
        /**
         * Null when "friend_list" is missing or not an array, so callers must tell no list from an
         * empty one.
         */
        val friendJsonArray: JSONArray? = contentJSONObject.optJSONArray("friend_list")
    }

    lateinit var response : FriendsInGameResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsInGame
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Lateinit until here; earlier reads throw.
        response = FriendsInGameResponse(coreResponse)
    }
}
