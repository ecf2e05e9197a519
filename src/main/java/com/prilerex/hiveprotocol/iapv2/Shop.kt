/*
 * Builds the shop request of iapv2, adding location_code and market_product_list after the shared
 * keys; toCoreRequest sets the URL before IapV2 serializes jsonBody, and toResponse parses a
 * ShopResponse.
 */
package com.prilerex.hiveprotocol.iapv2

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Shop : IapV2() {

    class ShopResponse(coreResponse: Response) : IapV2Response(coreResponse)
    /**
     * Reading it before toResponse throws, as it is lateinit.
     */
    lateinit var response: ShopResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_location_code)
        jsonBody.put(HiveKeys.KEY_market_product_list)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV2.shop
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ShopResponse(coreResponse)
    }

}
