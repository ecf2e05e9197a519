/*
 * Shared base for the Mercury requests: subclasses fill jsonBody in their init blocks and set the
 * URL, then this toCoreRequest applies putCI, stores the body as UTF-8 bytes and hands off to
 * ProtocolRequest, while the nested response types read a numeric status from the reply content
 * and redefine success from it.
 */
package com.prilerex.hiveprotocol.mercury

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse
import com.prilerex.hivecore.putCI

open class Mercury : ProtocolRequest() {

    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        // Serialized here rather than at construction, so keys added by subclass init blocks and
        // by putCI are all included.
        coreRequest.body = jsonBody.toString().toByteArray(Charsets.UTF_8)
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) { }

    open class MercuryResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {

        var error: Int = -1
        var errormsg: String? = null

        init {
            try {
                // Only a successful transport reply is parsed, so a failed one keeps error at -1
                // and isSuccess false.
                if (coreResponse.isSuccess) {
                    error = contentJSONObject.getInt("error")
                    errormsg = contentJSONObject.optString("errormsg")
                }
            } catch(e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)

                error = -1
                errormsg = "[Exception] ${e.message}"
            }
        }

        /**
         * Example: error 0 succeeds; error 3 fails even on a good transport.
         */
        override val isSuccess: Boolean get() = (error == 0)
    }

    open class PromotionV1Response(coreResponse: Response) : ProtocolResponse(coreResponse) {

        var result_code: Int = -1
        var result_message: String? = null

        init {
            try {
                if (coreResponse.isSuccess) {
                    result_code = contentJSONObject.getInt("result_code")
                    result_message = contentJSONObject.optString("result_message")
                }
            } catch(e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)

                result_code = -1
                result_message = "[Exception] ${e.message}"
            }
        }

        override val isSuccess: Boolean get() = (result_code == 200)
    }
}
