/*
 * Builds the IapV4 purchase request. It registers the same receipt, price, currency, request time
 * and purchase vid keys as PostPurchase, plus a request type key. toCoreRequest sets the purchase
 * URL before the base serializes the body. toResponse stores a PurchaseResponse parsed by
 * IapV4Response.
 */
package com.prilerex.hiveprotocol.iapv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

/**
 * Request purchase.
 */
class Purchase : IapV4() {

    /**
     * This is written only in toResponse, so it must not be read before a reply has been handled.
     */
    lateinit var response : PurchaseResponse
        private set

    /**
     * Constructs a Purchase request.
     */

    init {
        jsonBody.put(HiveKeys.KEY_hiveiap_receipt)
        jsonBody.put(HiveKeys.KEY_price)
        jsonBody.put(HiveKeys.KEY_currency)
        jsonBody.put(HiveKeys.KEY_request_type)
        jsonBody.put(HiveKeys.KEY_request_time_ms)
        jsonBody.put(HiveKeys.KEY_purchase_vid)
    }


    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV4.purchase
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = PurchaseResponse(coreResponse)
    }


    /**
     * @suppress
     */
    class PurchaseResponse internal constructor(coreResponse: Response) : IapV4Response(coreResponse)

}
