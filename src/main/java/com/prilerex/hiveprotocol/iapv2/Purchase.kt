/*
 * Builds the purchase request of iapv2: nine keys follow the shared ones, among them server_id,
 * which IapV2 also adds, plus receipt and the product and price fields. The URL is set first, then
 * IapV2 serializes the body; the reply becomes a PurchaseResponse.
 */
package com.prilerex.hiveprotocol.iapv2

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Purchase : IapV2() {

    class PurchaseResponse(coreResponse: Response) : IapV2Response(coreResponse)
    /**
     * Assigned only in toResponse, so it throws if read first.
     */
    lateinit var response: PurchaseResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_receipt)
        jsonBody.put(HiveKeys.KEY_market_pid)
        jsonBody.put(HiveKeys.KEY_market_purchase_status)
        jsonBody.put(HiveKeys.KEY_request_type)
        jsonBody.put(HiveKeys.KEY_server_id)
        jsonBody.put(HiveKeys.KEY_additionalinfo)
        jsonBody.put(HiveKeys.KEY_pid)
        jsonBody.put(HiveKeys.KEY_price)
        jsonBody.put(HiveKeys.KEY_currency)
    }

    override fun toCoreRequest(): Request {

        coreRequest.url = UrlManager.IapV2.purchase
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = PurchaseResponse(coreResponse)
    }
}
