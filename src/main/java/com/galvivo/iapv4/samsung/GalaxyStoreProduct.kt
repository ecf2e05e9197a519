package com.galvivo.iapv4.samsung

import com.galvivo.iapv4.MarketProduct
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import org.json.JSONObject

/**
 * A Galaxy Store product mapped onto the shared market product fields; the JSON sent to the
 * server is the store's own.
 */
class GalaxyStoreProduct(val galaxyProduct: ProductVo) : MarketProduct() {
    init {
        marketPid = galaxyProduct.itemId
        marketCurrency = galaxyProduct.currencyUnit
        marketPrice = galaxyProduct.itemPrice
        marketTitle = galaxyProduct.itemName
        marketDescription = galaxyProduct.itemDesc
    }

    /**
     * The server gets the store's own JSON rather than the mapped fields, so any store field
     * reaches it unchanged.
     */
    override fun toJSONObject() = JSONObject(galaxyProduct.jsonString)

    override fun toString() = "GalaxyStoreProduct Info\n" + galaxyProduct.jsonString
}
