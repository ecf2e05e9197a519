/*
 * Turns the response of a finished FriendsRejectRequest into a ResultAPI and passes it, with the
 * request, to the closure.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.FriendsRejectRequest
import com.prilerex.hiveprotocol.socialfriendapi.SocialFriendApi
import com.galvivo.ResultAPI

internal class RejectRequestCallback(
    val callback: (ResultAPI, FriendsRejectRequest) -> Unit
) : Function1<FriendsRejectRequest, Unit> {
    override fun invoke(it: FriendsRejectRequest) {
        // Unlike the SocialApi callbacks, this one expects a SocialFriendApiResponse, and the cast
        // throws for null or any other type.
        val result: ResultAPI = HiveGraph.toResultAPI(it.response as SocialFriendApi.SocialFriendApiResponse)
        callback.invoke(result, it)
    }

}
