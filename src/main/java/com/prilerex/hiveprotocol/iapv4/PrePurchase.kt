/*
 * Builds the IapV4 pre-purchase request. It registers the price, currency, market product id and
 * request time keys in addition to the shared IapV4 keys. The pre-purchase URL is set before the
 * base serializes the body. The reply is kept as a PrePurchaseResponse, whose result code and
 * popup come from IapV4Response.
 */
package com.prilerex.hiveprotocol.iapv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

/**
 * Request pre purchase.
 */
class PrePurchase : IapV4() {

    /**
     * Only toResponse assigns this, so it is unavailable until a reply has been processed.
     */
    lateinit var response : PrePurchaseResponse
        private set

    /**
     * Constructs a PrePurchase request.
     */
    init {
        jsonBody.put(HiveKeys.KEY_price)
        jsonBody.put(HiveKeys.KEY_currency)
        jsonBody.put(HiveKeys.KEY_market_pid)
        jsonBody.put(HiveKeys.KEY_request_time_ms)
    }


    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV4.prePurchase
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = PrePurchaseResponse(coreResponse)
    }


    class PrePurchaseResponse internal constructor(coreResponse: Response) : IapV4Response(coreResponse) {


    }

}
