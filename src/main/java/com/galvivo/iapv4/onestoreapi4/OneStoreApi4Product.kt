/*
 * Adapts one ONE store API v4 Response.Product to a MarketProduct. It copies id, price and name
 * into the market fields at construction, fixes the currency to KRW and reuses the name as the
 * description.
 */
package com.galvivo.iapv4.onestoreapi4

import com.galvivo.iapv4.MarketProduct
import com.skplanet.dodo.pdu.Response
import org.json.JSONObject

class OneStoreApi4Product(val product: Response.Product) : MarketProduct() {
    init {
        marketPid = product.id
        marketCurrency = "KRW"
        marketPrice = product.price.toDouble()
        marketTitle = product.name
        marketDescription = product.name
    }

    override fun toJSONObject() = JSONObject().apply {
        put("id", product.id)
        put("name", product.name)
        put("type", product.type)
        put("kind", product.kind)
        // A missing price is written as 0 here.
        put("price", product.price ?: 0)
    }

    override fun toString(): String {
        return "OneStoreProduct Info : \n" + product
    }
}
