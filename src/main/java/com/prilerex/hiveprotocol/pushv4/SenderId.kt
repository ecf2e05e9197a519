package com.prilerex.hiveprotocol.pushv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/**
 * push/apps/google/senderId: the FCM sender ids of the app, from "senderIds".
 */
class SenderId : PushV4() {
    class SenderIdResponse(coreResponse: Response) : PushV4Response(coreResponse) {
        /**
         * Null when "senderIds" is absent or not an array; an empty array gives an empty list, not
         * null.
         */
        val senderIds: ArrayList<String>? = contentJSONObject.optJSONArray(HiveKeys.KEY_senderIds.value)?.let { array ->
            ArrayList<String>().apply { for (i in 0 until array.length()) add(array.optString(i)) }
        }
    }

    lateinit var response: SenderIdResponse
        private set

    override fun toCoreRequest(): Request {
        // Set before PushV4 serialises the body and builds the request.
        coreRequest.url = UrlManager.PushV4.senderId
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SenderIdResponse(coreResponse)
    }
}
