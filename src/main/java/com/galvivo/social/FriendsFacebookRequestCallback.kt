/*
 * Adapts a finished FriendsFacebookRequest for the caller: the request's response becomes a
 * ResultAPI through HiveGraph.toResultAPI, and that result is passed on together with the original
 * request object.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.FriendsFacebookRequest
import com.prilerex.hiveprotocol.socialfriendapi.SocialFriendApi
import com.galvivo.ResultAPI

internal class FriendsFacebookRequestCallback(private val callback: (ResultAPI, FriendsFacebookRequest) -> Unit) : (FriendsFacebookRequest) -> Unit {
    override fun invoke(request: FriendsFacebookRequest) {
        val resultAPI = response(request.response)
        callback.invoke(resultAPI, request)
    }

    private fun response(socialFriendApiResponse: SocialFriendApi.SocialFriendApiResponse): ResultAPI {
        return HiveGraph.toResultAPI(socialFriendApiResponse)
    }
}
