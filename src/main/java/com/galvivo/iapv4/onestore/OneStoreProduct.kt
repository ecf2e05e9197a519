/*
 * Wraps a OneStore ProductDetail as a MarketProduct. It copies the id, currency, title and price
 * into the base fields once, at construction. JSON output and toString are rebuilt from the
 * detail's raw JSON on each call.
 */
package com.galvivo.iapv4.onestore

import com.gaa.sdk.iap.ProductDetail
import com.galvivo.iapv4.MarketProduct
import org.json.JSONException
import org.json.JSONObject

class OneStoreProduct(
    val productDetail: ProductDetail
) : MarketProduct() {
    init {
        marketPid = productDetail.productId
        marketCurrency = productDetail.priceCurrencyCode
        // priceAmountMicros is a string in millionths, so "1200000000" becomes 1200.0. An
        // unparsable value falls back to 0.0.
        marketPrice = productDetail.priceAmountMicros.toDoubleOrNull()?.let { it / 1e6 } ?: 0.0
        marketTitle = productDetail.title
    }

    @Throws(JSONException::class)
    override fun toJSONObject(): JSONObject {
        return JSONObject(productDetail.originalJson)
    }

    override fun toString(): String {
        val json = try {
            JSONObject(productDetail.originalJson).toString(4)
        } catch (e: Throwable) {
            // If the raw JSON cannot be parsed, the text ends in "null" instead of throwing.
            null
        }
        return "OneStoreProduct Info\n" + json
    }
}
