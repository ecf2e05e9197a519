/*
 * Builds the purchase-check request of iapv2, sending pid, price and currency on top of the shared
 * keys; the URL is set before IapV2 serializes jsonBody, and the reply is read as a
 * PurchaseCheckResponse.
 */
package com.prilerex.hiveprotocol.iapv2

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class PurchaseCheck : IapV2() {

    class PurchaseCheckResponse(coreResponse: Response) : IapV2Response(coreResponse)
    lateinit var response: PurchaseCheckResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_pid)
        jsonBody.put(HiveKeys.KEY_price)
        jsonBody.put(HiveKeys.KEY_currency)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV2.purchaseCheck
        return super.toCoreRequest()
    }

    /**
     * Until this runs, reading response throws.
     */
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = PurchaseCheckResponse(coreResponse)
    }

}
