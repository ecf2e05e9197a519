/*
 * Builds the check request: the init adds two keys after those IapV1 adds, toCoreRequest sets the
 * URL before the base class writes the body, and toResponse wraps the reply.
 */
package com.prilerex.hiveprotocol.iapv1

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Check : IapV1() {

    class CheckResponse(coreResponse: Response) : IapV1Response(coreResponse)
    /**
     * Set only by toResponse, so reading it earlier throws.
     */
    lateinit var response: CheckResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_google_service)
        jsonBody.put(HiveKeys.KEY_last_iap)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV1.check
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = CheckResponse(coreResponse)
    }

}
