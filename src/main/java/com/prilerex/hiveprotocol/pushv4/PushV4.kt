package com.prilerex.hiveprotocol.pushv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

/**
 * Base of the push v4 calls: the JSON body with the common fields, as push/Push.kt sends it.
 */
open class PushV4 : ProtocolRequest() {
    override fun toCoreRequest(): Request {
        // Common fields are added before serialising; anything put into jsonBody after the next
        // line is not sent.
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    /**
     * No shared parsing; each subclass builds its own response after calling this.
     */
    override fun toResponse(coreResponse: Response) {}

    /**
     * Success is the HTTP exchange itself (status 200); [reason] is the server's "reason" field,
     * or the transport's message when it sent none.
     */
    open class PushV4Response(coreResponse: Response) : ProtocolResponse(coreResponse) {
        val reason: String = contentJSONObject.optString("reason").ifBlank { result.message }
    }
}
