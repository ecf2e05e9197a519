package com.prilerex.hiveprotocol.pushv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/**
 * push/opens: reports that a push message was opened (the fields of its "open" part).
 */
class Opens : PushV4() {
    class OpensResponse(coreResponse: Response) : PushV4Response(coreResponse)

    lateinit var response: OpensResponse
        private set

    override fun toCoreRequest(): Request {
        // Set before PushV4 serialises the body and builds the request.
        coreRequest.url = UrlManager.PushV4.opens
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Reading response before this throws, as it is lateinit.
        response = OpensResponse(coreResponse)
    }
}
