/*
 * Fetches the message notification count: the request carries only the shared SocialFriendApi
 * body, and the reply constructor reads data.messages_count once the base class has seen
 * error_code 0.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class MessageNotiCount : SocialFriendApi() {
    class MessageNotiCountResponse(coreResponse: Response)
        : SocialFriendApi.SocialFriendApiResponse(coreResponse) {
        var messageCount = 0

        init {
            if (isSuccess) {
                try {
                    // A missing data object or a missing messages_count both leave the count at 0;
                    // for example {"error_code":0,"data":{"messages_count":3}} gives 3.
                    val d = contentJSONObject.optJSONObject("data")
                    messageCount = d?.optInt("messages_count") ?: 0
                } catch (e: Exception) {
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    // Resetting errorCode makes isSuccess false, so callers never see a success
                    // with an unparsed count.
                    errorCode = -1
                    errorMsg = "[Exception] $e"
                }
            }
        }
    }

    lateinit var response : MessageNotiCountResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.messageNotiCount
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MessageNotiCountResponse(coreResponse)
    }
}
