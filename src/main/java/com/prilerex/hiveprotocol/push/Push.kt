/*
 * Base for push requests and responses, sent as plain JSON without signing or encryption.
 * toCoreRequest serializes jsonBody after putCI, so subclasses add fields and URL first.
 * PushResponse turns errno into the success flag that subclasses check before parsing more.
 */
package com.prilerex.hiveprotocol.push

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

open class Push : ProtocolRequest() {
    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        super.coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {}

    open class PushResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        /**
         * Stays -1 when the transport failed, content is missing or errno is absent, so isSuccess
         * is false in each case.
         */
        var errno = -1
        var error: String = ""
        override val isSuccess: Boolean
            get() = errno == 0

        init {
            try {
                if (coreResponse.isSuccess) {
                    errno = contentJSONObject!!.getInt("errno")
                    error = contentJSONObject!!.optString("error")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                errno = -1
                error = "[Exception] $e"
            }
        }
    }
}
