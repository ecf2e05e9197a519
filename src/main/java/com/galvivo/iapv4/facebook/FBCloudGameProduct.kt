/*
 * Builds one catalog product from a JSON object by reading seven fields. It then copies five of
 * them (ID, currency code, numeric amount, title, description) into the MarketProduct base fields.
 * toJSONObject writes the seven fields back under the same keys, so its output can be parsed again
 * by this constructor. toString gives a multi-line dump for logging.
 */
package com.galvivo.iapv4.facebook

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.MarketProduct
import org.json.JSONException
import org.json.JSONObject

class FBCloudGameProduct(item:JSONObject): MarketProduct() {

    var title:String = ""
        internal set
    var productID:String = ""
        internal set
    var description:String = ""
        internal set
    var imageURI:String = ""
        internal set
    var price:String = ""
        internal set
    var priceCurrencyCode:String = ""
        internal set
    var priceAmount:Double = 0.0
        internal set

    /**
     * optString yields "" for a missing key, and optDouble falls back to 0.0. For example,
     * {"productID":"gem_100"} leaves every other field empty and priceAmount at 0.0.
     */
    init {
        try{
            this.title = item.optString("title")
            this.productID = item.optString("productID")
            this.description = item.optString("description")
            this.imageURI = item.optString("imageURI")
            this.price = item.optString("price")
            this.priceAmount = item.optDouble("priceAmount", 0.0)
            this.priceCurrencyCode = item.optString("priceCurrencyCode")
        }catch (e:Exception){
            LoggerImpl.w("Failed JSON Parsing(JSONObject to Object) in FBCloudGameProduct. e: ${e.message}")
        }
        // These copies sit outside the try, so the base fields are always set, using whatever was
        // read before any failure plus the defaults. imageURI and the price string are not copied.
        marketPid = productID
        marketCurrency = priceCurrencyCode
        marketPrice = priceAmount
        marketTitle = title
        marketDescription = description
    }

    /**
     * JSONObject.put with a double throws JSONException for NaN or infinite values, which is what
     * this annotation declares to Java callers.
     */
    @Throws(JSONException::class)
    override fun toJSONObject():JSONObject{
        return JSONObject().apply {
            put("title", title)
            put("productID", productID)
            put("description", description)
            put("imageURI", imageURI)
            put("price", price)
            put("priceAmount", priceAmount)
            put("priceCurrencyCode", priceCurrencyCode)
        }
    }
    /**
     * trimIndent removes the shared indentation and the blank first and last lines, leaving the
     * block starting at the header.
     */
    override fun toString():String{
        return """
            
            [FBCloudGameProduct]
                title:       ${title}
                productID:   ${productID}
                description: ${description}
                imageURI:    ${imageURI}
                price:       ${price}
                priceAmount: ${priceAmount}
                priceCurrencyCode: ${priceCurrencyCode}
            
        """.trimIndent()
    }
}
