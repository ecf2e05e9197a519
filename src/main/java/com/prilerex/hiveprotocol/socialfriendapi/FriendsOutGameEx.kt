package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

/**
 * FriendsOutGame on the v2 path; the list is "friend_list".
 */
class FriendsOutGameEx : SocialFriendApi() {
    class FriendsOutGameExResponse(coreResponse: Response)
        : SocialFriendApi.SocialFriendApiResponse(coreResponse) {
        /**
         * Same reading as FriendsOutGame: null when "friend_list" is missing or not an array.
         */
        val friendJsonArray: JSONArray? = contentJSONObject.optJSONArray("friend_list")
    }

    lateinit var response : FriendsOutGameExResponse
        private set

    override fun toCoreRequest(): Request {
        // The v2 path is the only difference from FriendsOutGame.
        coreRequest.url = UrlManager.SocialFriendApi.friendsOutGameV2
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsOutGameExResponse(coreResponse)
    }
}
