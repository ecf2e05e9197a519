/*
 * Builds the IapV4 post-purchase request. It adds the receipt, price, currency, request time and
 * purchase vid keys on top of the shared IapV4 keys. toCoreRequest sets the post-purchase URL
 * before the base serializes the body. toResponse stores a PostPurchaseResponse parsed by
 * IapV4Response.
 */
package com.prilerex.hiveprotocol.iapv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

/**
 * Request post purchase.
 */
class PostPurchase : IapV4() {

    lateinit var response : PostPurchaseResponse
        private set

    /**
     * Constructs a PostPurchase request.
     */
    init {
        // These keys are added after the IapV4 init has run, so the body carries both the shared
        // keys and these purchase keys.
        jsonBody.put(HiveKeys.KEY_hiveiap_receipt)
        jsonBody.put(HiveKeys.KEY_price)
        jsonBody.put(HiveKeys.KEY_currency)
        jsonBody.put(HiveKeys.KEY_request_time_ms)
        jsonBody.put(HiveKeys.KEY_purchase_vid)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV4.postPurchase
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = PostPurchaseResponse(coreResponse)
    }


    /**
     * @suppress
     */
    class PostPurchaseResponse internal constructor(coreResponse: Response) : IapV4Response(coreResponse)


}
