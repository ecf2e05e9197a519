/*
 * Adapts a finished FriendsReceiveList request for the caller: its response becomes a ResultAPI
 * through HiveGraph.toResultAPI, and that result is passed on together with the original request
 * object.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.FriendsReceiveList
import com.prilerex.hiveprotocol.socialfriendapi.SocialFriendApi
import com.galvivo.ResultAPI

internal class FriendsReceiveListCallback(private val callback: (ResultAPI, FriendsReceiveList) -> Unit) : (FriendsReceiveList) -> Unit {
    override fun invoke(request: FriendsReceiveList) {
        val resultAPI = response(request.response)
        callback.invoke(resultAPI, request)
    }

    private fun response(socialFriendApiResponse: SocialFriendApi.SocialFriendApiResponse): ResultAPI {
        return HiveGraph.toResultAPI(socialFriendApiResponse)
    }
}
