/*
 * Adapts a Huawei ProductInfo to the shared MarketProduct fields. One constructor builds a
 * placeholder from a product ID alone, with a fresh ProductInfo holding just that ID. The other
 * constructor copies ID, currency, price, title and description from a ProductInfo returned by the
 * store. toJSONObject dumps the wrapped ProductInfo field by field, and toString pretty-prints
 * that dump.
 */
package com.galvivo.iapv4.huawei

import com.galvivo.iapv4.MarketProduct
import com.huawei.hms.iap.entity.ProductInfo
import org.json.JSONObject

internal class HuaweiStoreProduct : MarketProduct {
    var huaweiProduct: ProductInfo
        internal set

    constructor(product_id: String) : super() {
        marketPid = product_id
        // Only productId is set on this ProductInfo and only marketPid among the market fields, so
        // every other value stays at its default.
        huaweiProduct = ProductInfo()
        huaweiProduct.productId = product_id
    }

    constructor(productInfo: ProductInfo) : super() {
        huaweiProduct = productInfo

        productInfo.apply {
            marketPid = productId
            marketCurrency = currency
            // microsPrice 는 백만 분의 1 단위
            marketPrice = microsPrice.toDouble() / 1000000
            marketTitle = productName
            marketDescription = productDesc
        }

    }

    override fun toJSONObject(): JSONObject {

        return JSONObject().let{ json: JSONObject ->
            json.put("productId", huaweiProduct.productId)
            json.put("priceType", huaweiProduct.priceType)
            json.put("price", huaweiProduct.price)
            json.put("microsPrice", huaweiProduct.microsPrice)
            json.put("originalLocalPrice", huaweiProduct.originalLocalPrice)
            json.put("originalMicroPrice", huaweiProduct.originalMicroPrice)
            json.put("currency", huaweiProduct.currency)
            json.put("productName", huaweiProduct.productName)
            json.put("productDesc", huaweiProduct.productDesc)
            json.put("subPeriod", huaweiProduct.subPeriod)
            json.put("subSpecialPrice", huaweiProduct.subSpecialPrice)
            json.put("subSpecialPriceMicros", huaweiProduct.subSpecialPriceMicros)
            json.put("subSpecialPeriod", huaweiProduct.subSpecialPeriod)
            json.put("subSpecialPeriodCycles", huaweiProduct.subSpecialPeriodCycles)
            json.put("subFreeTrialPeriod", huaweiProduct.subFreeTrialPeriod)
            json.put("subGroupId", huaweiProduct.subGroupId)
            json.put("subGroupTitle", huaweiProduct.subGroupTitle)
            json.put("subProductLevel", huaweiProduct.subProductLevel)
            json
        }
    }

    override fun toString(): String {
        // Falls back to marketPid alone if building or formatting the JSON throws.
        val productInfo = try { toJSONObject().toString(4) }
        catch (exception: Exception) { marketPid }
        return "HuaweiStoreProduct Info : \n " + productInfo
    }
}
