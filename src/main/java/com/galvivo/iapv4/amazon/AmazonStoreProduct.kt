/*
 * Adapts an Amazon Product to the app's MarketProduct model and writes its Amazon fields to JSON.
 * It can be built from a bare SKU or from a product the store returned.
 */
package com.galvivo.iapv4.amazon

import com.amazon.device.iap.internal.model.ProductBuilder
import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.ProductType
import com.galvivo.iapv4.MarketProduct
import org.json.JSONException
import org.json.JSONObject

class AmazonStoreProduct : MarketProduct {
    var amazonProduct: Product
        internal set

    /**
     * Builds a placeholder consumable for the SKU with empty text fields and zero coins, so
     * amazonProduct is set even without store data.
     */
    constructor(product_id: String) : super() {
        marketPid = product_id

        amazonProduct = ProductBuilder().apply {
            sku = product_id
            productType = ProductType.CONSUMABLE
            price = ""
            title = ""
            description = ""
            smallIconUrl = ""
            coinsRewardAmount = 0
        }.build()
    }

    constructor(product: Product) : super() {
        amazonProduct = product

        marketPid = product.sku
        // marketPrice is set to 0.0 here; the store's price stays only in amazonProduct as its
        // price string.
        marketPrice = 0.0
        marketTitle = product.title
        marketDescription = product.description
    }

    @Throws(JSONException::class)
    override fun toJSONObject(): JSONObject {
        val jso = JSONObject()

        jso.put("sku", amazonProduct.sku)
        // org.json removes a key when given null, so a missing product type or coins reward leaves
        // that key out of the result.
        jso.put("productType", amazonProduct.productType?.name)
        jso.put("price", amazonProduct.price)
        jso.put("title", amazonProduct.title)
        jso.put("description", amazonProduct.description)
        jso.put("smallIconUrl", amazonProduct.smallIconUrl)
        jso.put("coinsReward", amazonProduct.coinsReward?.amount)

        return jso
    }

    override fun toString(): String {
        return "AmazonStoreProduct Info : \n${amazonProduct}"
    }
}
