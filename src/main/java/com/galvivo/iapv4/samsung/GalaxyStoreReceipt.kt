package com.galvivo.iapv4.samsung

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo
import org.json.JSONObject

/**
 * Wraps a Galaxy Store purchase; the server verifies it by its purchase id.
 */
class GalaxyStoreReceipt(product: IAPV4.IAPV4Product, val data: PurchaseVo) :
    IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.SAMSUNG_GALAXYSTORE, product, 1) {

    /**
     * A JSON failure yields an empty string, never an exception from the constructor.
     */
    override val hiveiapReceipt: String = runCatching {
        JSONObject().apply {
            put(HiveKeys.KEY_purchase_data, data.jsonString)
            put(HiveKeys.KEY_purchaseId, data.purchaseId)
        }.toString()
    }.getOrDefault("")

    /**
     * The purchase id is also the unique id, the same value the server verifies the receipt by.
     */
    override val uniqueId: String = data.purchaseId

    /**
     * As with the receipt, a JSON failure leaves an empty log object instead of throwing from the
     * constructor.
     */
    override val purchaseLog: JSONObject = runCatching {
        JSONObject().apply {
            put(HiveKeys.KEY_productId, data.itemId)
            put(HiveKeys.KEY_purchaseId, data.purchaseId)
        }
    }.getOrDefault(JSONObject())

    // Declared after the fields it reads, because properties initialize in declaration order.
    override val bypassInfo: String = setBypassInfo()

    override fun toString() = super.toString() + "\n    purchase: ${data.jsonString}\n"

    /**
     * The purchase JSON is sent again under its own key, beside the purchase and product ids.
     */
    override fun toJSON() = super.toJSON().apply {
        put(HiveKeys.KEY_purchaseData, data.jsonString)
        put(HiveKeys.KEY_purchaseId, data.purchaseId)
        put(HiveKeys.KEY_productId, data.itemId)
    }
}
