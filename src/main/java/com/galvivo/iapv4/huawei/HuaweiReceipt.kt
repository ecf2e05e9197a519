/*
 * Wraps a purchase returned by the Huawei store, which arrives as a raw signed purchase data
 * string plus its signature and optional carrier values. The purchase data is parsed once into a
 * JSON object at construction. The order ID, product ID, pay type and developer payload are then
 * read from that object. Those values feed the receipt string, the purchase log and toJSON, which
 * largely repeat the same fields.
 */
package com.galvivo.iapv4.huawei

import com.prilerex.hivecore.HiveKeys.*
import com.prilerex.hivecore.put
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import org.json.JSONObject

@Suppress("MemberVisibilityCanBePrivate")
internal class HuaweiReceipt(
    iapType: IAPV4Type,
    product: IAPV4Product,
    val purchaseData:String,
    val signature: String,
    val carrierId: Int?,
    val carrierCountry: Int?,
):
    IAPV4Receipt(iapType, product, 4){

    // JSON
    private val purchaseDataJSONObject: JSONObject = JSONObject(purchaseData)

    // 거래 식별자
    val orderId: String = purchaseDataJSONObject.optString("orderId")

    // 구매한 상품 ID
    val productId: String = purchaseDataJSONObject.optString("productId")

    // purchaseData 의 payType 값
    val priceType: String = purchaseDataJSONObject.optString("payType")

    /**
     * optString returns an empty string for a missing key, so this is "" rather than null despite
     * the nullable type, and the same holds for the three fields above.
     */
    val developerPayload: String? = purchaseDataJSONObject.optString("developerPayload")

    override val hiveiapReceipt: String = kotlin.runCatching {
        JSONObject().let { json: JSONObject ->

            put(json, KEY_purchase_data, purchaseData)
            put(json, KEY_signature, signature)

            carrierId?.let { put(json, KEY_carrier_id) }
            carrierCountry?.let { put(json, KEY_carrier_country) }

            json.toString()
        }
    }.getOrDefault("")

    /**
     * Used as-is, so a purchase whose data has no orderId gets an empty unique ID.
     */
    override val uniqueId: String = orderId

    override val purchaseLog = kotlin.runCatching {
        JSONObject().let{json: JSONObject ->

            put(json, KEY_purchaseData, purchaseData)
            put(json, KEY_signature, signature)

            put(json, KEY_orderId, orderId)
            put(json, KEY_productId, productId)
            put(json, KEY_priceType, priceType)

            carrierId?.let { put(json, KEY_carrier_id) }
            carrierCountry?.let { put(json, KEY_carrier_country) }

            json
        }
    }.getOrDefault(JSONObject())

    override val bypassInfo: String = setBypassInfo()

    init {
        this.additionalInfo = developerPayload
    }

    // <editor-fold desc="override fun .. toString() toJSON()">
    override fun toString(): String {

        // Pretty-prints the purchase data with a four-space indent, and shows the raw string
        // instead if it cannot be parsed.
        val pretty = try {
            JSONObject(purchaseData).toString(4)
        } catch (exception: Exception) {
            purchaseData
        }

        return super.toString()
            .plus("\n    $pretty")
            .plus("\n")
    }

    override fun toJSON(): JSONObject {
        return super.toJSON()
            .let { json: JSONObject ->

                // 구매 영수증 데이터
                put(json, KEY_purchaseData, purchaseData)
                put(json, KEY_signature, this.signature)
                put(json, KEY_orderId, orderId)
                put(json, KEY_productId, productId)
                put(json, KEY_priceType, priceType)

                put(json, KEY_carrier_id)
                put(json, KEY_carrier_country)

                json
            }
    }
    // </editor-fold>
}
