/*
 * Builds the IapV4 product request. It adds the market product list key to the shared IapV4 body.
 * The product URL is set before the base serializes the body. The reply becomes a ProductResponse,
 * parsed entirely by IapV4Response.
 */
package com.prilerex.hiveprotocol.iapv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

/**
 * Request market product list.
 */
class Product : IapV4() {

    /**
     * This is assigned in toResponse after the base handling, so accessing it earlier throws.
     */
    lateinit var response : ProductResponse
        private set


    /**
     * Constructs a Product request.
     */
    init {

        jsonBody.put(HiveKeys.KEY_market_product_list)

    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV4.product
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ProductResponse(coreResponse)
    }


    //<editor-fold desc='Response'>
    class ProductResponse internal constructor(coreResponse: Response) : IapV4Response(coreResponse) {

    }
    //</editor-fold>

}
