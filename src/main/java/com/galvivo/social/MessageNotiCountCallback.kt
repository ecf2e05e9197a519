/*
 * Adapts a finished MessageNotiCount request for the caller: the response's messageCount is copied
 * into a new SocialHive.SocialBadge, the response becomes a ResultAPI through
 * HiveGraph.toResultAPI, and result, request and badge go to the callback.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.MessageNotiCount
import com.prilerex.hiveprotocol.socialfriendapi.SocialFriendApi
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class MessageNotiCountCallback(private val callback: (ResultAPI, MessageNotiCount, SocialHive.SocialBadge) -> Unit) : (MessageNotiCount) -> Unit {
    override fun invoke(request: MessageNotiCount) {
        // A fresh badge is built on every invocation, so no badge instance is shared between
        // callbacks.
        val badge = SocialHive.SocialBadge()
        badge.messageCount = request.response.messageCount
        val resultAPI = response(request.response)
        callback.invoke(resultAPI, request, badge)
    }

    private fun response(socialFriendApiResponse: SocialFriendApi.SocialFriendApiResponse): ResultAPI {
        return HiveGraph.toResultAPI(socialFriendApiResponse)
    }
}
