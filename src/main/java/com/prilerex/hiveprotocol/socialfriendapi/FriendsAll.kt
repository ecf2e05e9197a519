package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

/**
 * Friends of the user in all games; the list is "friend_list".
 */
class FriendsAll : SocialFriendApi() {
    class FriendsAllResponse(coreResponse: Response)
        : SocialFriendApi.SocialFriendApiResponse(coreResponse) {
        /**
         * Null when "friend_list" is missing or not an array; an empty list gives an empty
         * JSONArray.
         */
        val friendJsonArray: JSONArray? = contentJSONObject.optJSONArray("friend_list")
    }

    lateinit var response : FriendsAllResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsAll
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Set after super; reading response before toResponse throws.
        response = FriendsAllResponse(coreResponse)
    }
}
