/*
 * Builds the market request of iapv2: one key is added after the shared IapV2 ones, toCoreRequest
 * sets the URL before the base serializes jsonBody, and toResponse parses a MarketResponse.
 */
package com.prilerex.hiveprotocol.iapv2

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Market : IapV2() {

    class MarketResponse(coreResponse: Response) : IapV2Response(coreResponse)
    /**
     * Unset until toResponse runs; reading it earlier throws.
     */
    lateinit var response: MarketResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_google_service_available)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV2.market
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MarketResponse(coreResponse)
    }

}
