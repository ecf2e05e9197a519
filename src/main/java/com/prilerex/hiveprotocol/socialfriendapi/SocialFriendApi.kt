/*
 * Base for the social friend calls: each subclass sets its URL and then calls this toCoreRequest,
 * which serializes jsonBody as a text-plain body with a JSON Accept header, while
 * SocialFriendApiResponse maps error_code to isSuccess.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

open class SocialFriendApi() : ProtocolRequest() {
    open class SocialFriendApiResponse(coreResponse: Response)
        : ProtocolResponse(coreResponse) {
        /**
         * Stays -1 when the transport fails, so isSuccess is true only for an explicit error_code
         * of 0.
         */
        var errorCode = -1
        var errorMsg = ""
        override val isSuccess : Boolean
            get() = errorCode == 0

        init {
            try {
                if (coreResponse.isSuccess) {
                    // getInt throws if error_code is absent or not numeric, and the catch then
                    // maps it back to -1.
                    errorCode = contentJSONObject.getInt("error_code")
                    errorMsg = contentJSONObject.optString("error_msg")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                errorCode = -1
                errorMsg = "[Exception] $e"
            }
        }
    }

    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        coreRequest.header.put("Accept", Request.ContentType.JSON.value)
        coreRequest.contentType = Request.ContentType.TEXT_PLAIN
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {}
}
