/*
 * Adapts a finished FriendsRequest for the caller: its response becomes a ResultAPI through
 * HiveGraph.toResultAPI, and that result is passed on together with the original request object.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.FriendsRequest
import com.prilerex.hiveprotocol.socialfriendapi.SocialFriendApi
import com.galvivo.ResultAPI

internal class FriendsRequestCallback(private val callback: (ResultAPI, FriendsRequest) -> Unit) : (FriendsRequest) -> Unit {
    override fun invoke(request: FriendsRequest) {
        val resultAPI = response(request.response)
        callback.invoke(resultAPI, request)
    }

    private fun response(socialFriendApiResponse: SocialFriendApi.SocialFriendApiResponse): ResultAPI {
        return HiveGraph.toResultAPI(socialFriendApiResponse)
    }
}
