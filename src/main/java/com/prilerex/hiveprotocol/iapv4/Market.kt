/*
 * Builds the IapV4 market request. It adds a key for whether the Google service is available to
 * the shared IapV4 body. The request points to the market URL before the base class serializes the
 * body. The reply is exposed as a MarketResponse, parsed by IapV4Response.
 */
package com.prilerex.hiveprotocol.iapv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

/**
 * Request Market Initialize data.
 */

class Market : IapV4() {

    /**
     * This is set only in toResponse, after the base class has handled the reply. Reading it
     * earlier throws.
     */
    lateinit var response : MarketResponse
        private set


    /**
     * Constructs a Market request.
     */

    init {
        jsonBody.put(HiveKeys.KEY_google_service_available)
    }





    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV4.market
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MarketResponse(coreResponse)
    }


    //<editor-fold desc='Response'>
    class MarketResponse internal constructor(coreResponse: Response) : IapV4Response(coreResponse) {

    }
    //</editor-fold>

}
