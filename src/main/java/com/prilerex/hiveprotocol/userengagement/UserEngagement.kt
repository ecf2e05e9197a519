/*
 * Base for user-engagement requests: toCoreRequest calls putCI on jsonBody before serialising it,
 * so subclasses must fill jsonBody first. UserEngagementResponse reads code and msg from the reply
 * and counts only code 100 as success.
 */
package com.prilerex.hiveprotocol.userengagement

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

/**
 * 유저 참여형 프로모션 관련
 */
open class UserEngagement: ProtocolRequest() {

    internal override fun toCoreRequest(): Request {

        jsonBody.putCI()

        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: Response) {}

    open class UserEngagementResponse(coreResponse: Response): ProtocolResponse(coreResponse) {
        /**
         * 501 stays when the transport fails or parsing throws, so isSuccess is false in both
         * cases.
         */
        var code = 501
        var msg = ""

        init {
            try {
                if (coreResponse.isSuccess) {
                    code = contentJSONObject.getInt("code")
                    msg = contentJSONObject.optString("msg")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)

                code = 501
                msg = "[Exception] $e"
            }
        }

        override val isSuccess: Boolean get() {
            return code == 100
        }
    }
}
