/*
 * Builds the verify request of iapv1, with the same extra keys as Log except vid; the URL is set
 * first, and IapV1 then serializes the body and hands on to ProtocolRequest.
 */
package com.prilerex.hiveprotocol.iapv1

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Verify : IapV1() {

    class VerifyResponse(coreResponse: Response) : IapV1Response(coreResponse)
    lateinit var response: VerifyResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_market)
        jsonBody.put(HiveKeys.KEY_mac)
        jsonBody.put(HiveKeys.KEY_udid)
        jsonBody.put(HiveKeys.KEY_androidid)
        jsonBody.put(HiveKeys.KEY_uid)
        jsonBody.put(HiveKeys.KEY_libver)
        jsonBody.put(HiveKeys.KEY_did)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV1.verify
        return super.toCoreRequest()
    }

    /**
     * Replaces response on each call; until the first call the lateinit property is unset.
     */
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = VerifyResponse(coreResponse)
    }

}
