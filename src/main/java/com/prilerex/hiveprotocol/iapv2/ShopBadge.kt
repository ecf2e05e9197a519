/*
 * Builds the IapV2 shop badge request. The init block registers the location code key on the
 * inherited JSON body. toCoreRequest sets the shop badge URL before the parent finishes the
 * request. toResponse lets the parent run first, then wraps the reply in ShopBadgeResponse.
 */
package com.prilerex.hiveprotocol.iapv2

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

/**
 * Request ShopBadge information.
 */
class ShopBadge : IapV2() {

    /**
     * Only toResponse assigns this, so reading it before a reply has been handled throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response : ShopBadgeResponse
        private set

    /**
     * Constructs a ShopBadge request.
     */

    init {

        jsonBody.put(HiveKeys.KEY_location_code)

    }

    internal override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV2.shopBadge
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ShopBadgeResponse(coreResponse)
    }

    class ShopBadgeResponse internal constructor(coreResponse: Response) : IapV2Response(coreResponse) {

    }

}
