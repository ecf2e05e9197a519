/*
 * Wraps a ONE store PurchaseData in an IAPV4Receipt of type ONESTORE, copying the purchase's
 * fields into read-only properties once, at construction. These copies feed three views.
 * hiveiapReceipt is a compact JSON of the original purchase JSON and its signature. toJSON extends
 * the base receipt JSON with most of the copied fields plus storeCode. toString is a readable
 * dump. orderId becomes uniqueId, the developer payload becomes additionalInfo, and storeCode is
 * recorded in purchaseLog.
 */
package com.galvivo.iapv4.onestore

import com.gaa.sdk.iap.PurchaseData
import com.prilerex.hivecore.HiveKeys.*
import com.prilerex.hivecore.put
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import org.json.JSONObject

class OneStoreReceipt (
        product : IAPV4Product,
        val purchase : PurchaseData,
        val storeCode:String?
) : IAPV4Receipt(
        type = IAPV4Type.ONESTORE,
        product = product,
        6
) {
    /**
     * Kept as the store SDK delivers it; together with signature it is the whole content of
     * hiveiapReceipt.
     */
    val purchaseData: String? = purchase.getOriginalJson()
    val signature: String? = purchase.getSignature()

    val orderId: String = purchase.getOrderId()
    val packageName: String? = purchase.getPackageName()
    val productId: String? = purchase.getProductId()
    val purchaseTime: Long = purchase.getPurchaseTime()
    /**
     * Turns the boolean into 1 or 0 so it serializes as a number; for example, an acknowledged
     * purchase gives 1.
     */
    val acknowledgeState: Int = if (purchase.isAcknowledged()) 1 else 0
    val purchaseToken: String? = purchase.getPurchaseToken()
    val billingKey: String? = purchase.getBillingKey()
    val purchaseState: Int = purchase.getPurchaseState()
    val recurringState: Int = purchase.getRecurringState()
    val developerPayload: String? = purchase.getDeveloperPayload()

    /**
     * Any exception while building the JSON yields an empty string, so building the receipt does
     * not fail.
     */
    override val hiveiapReceipt: String = try {
        val json = JSONObject().apply {
            put(KEY_purchase_data, purchaseData)
            put(KEY_signature, signature)
        }
        json.toString()
    } catch (e:Throwable){
        ""
    }

    override val uniqueId: String = orderId

    /**
     * Uses the same fallback rule as hiveiapReceipt: on failure the log is an empty JSONObject
     * rather than a thrown error.
     */
    override val purchaseLog: JSONObject = try {
        JSONObject().apply {
            put(KEY_store_code, storeCode)
        }
    } catch (e:Throwable){
        JSONObject()
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order. So setBypassInfo
     * sees every property declared above, but it runs before the init block below assigns
     * additionalInfo.
     */
    override val bypassInfo: String = setBypassInfo()

    /**
     * additionalInfo is inherited from the base class and here carries the developer payload;
     * neither toString nor toJSON repeats it.
     */
    init {
        this.additionalInfo = developerPayload
    }

    override fun toString(): String{
        val s = StringBuilder(super.toString())

                .append("\n    purchaseData: $purchaseData")
                .append("\n    signature: $signature")
                .append("\n")
                .append("\n    orderId: $orderId")
                .append("\n    packageName: $packageName")
                .append("\n    productId: $productId")
                .append("\n    purchaseTime: $purchaseTime")
                .append("\n    acknowledgeState: $acknowledgeState")
                .append("\n    purchaseToken: $purchaseToken")
                .append("\n    billingKey: $billingKey")
                .append("\n    purchaseState: $purchaseState")
                .append("\n    recurringState: $recurringState")

                .append("\n    storeCode: $storeCode")
                .append("\n")

        return s.toString()
    }

    /**
     * apply mutates and returns the object built by super.toJSON(). The this@OneStoreReceipt
     * labels make clear each value is read from the receipt, not from the JSONObject receiver.
     */
    override fun toJSON() = super.toJSON().apply {
        put(KEY_purchaseData, this@OneStoreReceipt.purchaseData)
        put(KEY_signature, this@OneStoreReceipt.signature)

        put(KEY_orderId, this@OneStoreReceipt.orderId)
        put(KEY_packageName, this@OneStoreReceipt.packageName)
        put(KEY_productId, this@OneStoreReceipt.productId)
        put(KEY_purchaseTime, this@OneStoreReceipt.purchaseTime)
        put(KEY_acknowledgeState, this@OneStoreReceipt.acknowledgeState)
        put(KEY_purchaseToken, this@OneStoreReceipt.purchaseToken)
        put(KEY_billingKey, this@OneStoreReceipt.billingKey)
        put(KEY_purchaseState, this@OneStoreReceipt.purchaseState)
        put(KEY_recurringState, this@OneStoreReceipt.recurringState)

        put(KEY_storeCode, this@OneStoreReceipt.storeCode)
    }
}
