package com.galvivo.iapv4.google

import com.android.billingclient.api.ProductDetails
import com.galvivo.iapv4.MarketProduct
import org.json.JSONException
import org.json.JSONObject

/**
 * Play Store product details mapped onto the shared market product fields. A one-time product
 * takes its price from its offer, a subscription from the first pricing phase of its first offer.
 */
class PlayStoreProduct(val productDetails: ProductDetails) : MarketProduct() {
    /**
     * These read productDetails on each access rather than copying values at construction.
     */
    val productId: String get() = productDetails.productId
    val type: String get() = productDetails.productType
    val price: String
    val priceAmountMicros: Long

    init {
        val offer = productDetails.oneTimePurchaseOfferDetails
        // The pricing phase is used only when no one-time offer exists.
        val phase = productDetails.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()
        price = offer?.formattedPrice ?: phase?.formattedPrice ?: ""
        // With neither an offer nor a phase, price is "", micros 0 and marketPrice 0.0.
        priceAmountMicros = offer?.priceAmountMicros ?: phase?.priceAmountMicros ?: 0L
        marketPid = productDetails.productId
        marketCurrency = offer?.priceCurrencyCode ?: phase?.priceCurrencyCode ?: ""
        // Micros become currency units, e.g. 1990000 micros gives 1.99.
        marketPrice = priceAmountMicros / 1e6
        marketTitle = productDetails.title
        marketDescription = productDetails.description
    }

    @Throws(JSONException::class)
    override fun toJSONObject(): JSONObject = JSONObject().apply {
        put("product_id", productId)
        put("type", type)
        put("price", price)
        // Written in micros, not the converted market price.
        put("price_amount_micros", priceAmountMicros)
        put("price_currency_code", marketCurrency)
        put("title", marketTitle)
        put("description", marketDescription)
    }

    /**
     * toJSONObject can throw JSONException, so toString can throw it too.
     */
    override fun toString(): String = "PlayStoreProduct Info\n" + toJSONObject().toString(4)
}
