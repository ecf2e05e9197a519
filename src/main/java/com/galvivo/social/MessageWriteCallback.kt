/*
 * Adapts a finished MessageWrite request for the caller: its response becomes a ResultAPI through
 * HiveGraph.toResultAPI, and that result is passed on with the original request.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.MessageWrite
import com.prilerex.hiveprotocol.socialfriendapi.SocialFriendApi
import com.galvivo.ResultAPI

internal class MessageWriteCallback(private val callback: (ResultAPI, MessageWrite) -> Unit) : (MessageWrite) -> Unit {
    override fun invoke(request: MessageWrite) {
        val resultAPI = response(request.response)
        callback.invoke(resultAPI, request)
    }

    private fun response(socialFriendApiResponse: SocialFriendApi.SocialFriendApiResponse): ResultAPI {
        return HiveGraph.toResultAPI(socialFriendApiResponse)
    }
}
