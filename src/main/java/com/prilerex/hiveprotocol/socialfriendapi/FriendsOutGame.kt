package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

/**
 * Friends of the user outside this game; the list is "friend_list".
 */
class FriendsOutGame : SocialFriendApi() {
    class FriendsOutGameResponse(coreResponse: Response)
        : SocialFriendApi.SocialFriendApiResponse(coreResponse) {
        /**
         * Null for a missing or non-array "friend_list"; an empty list gives an empty JSONArray,
         * not null.
         */
        val friendJsonArray: JSONArray? = contentJSONObject.optJSONArray("friend_list")
    }

    lateinit var response : FriendsOutGameResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsOutGame
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Reading response before toResponse ran throws, as it is lateinit.
        response = FriendsOutGameResponse(coreResponse)
    }
}
