/*
 * Builds a Vivo-store receipt from a parsed VivoStorePurchaseInfo. The constructor copies the
 * purchase fields and then derives the values that IAPV4Receipt declares: a JSON verification
 * receipt, the unique ID, a purchase log and the bypass info. It then stores the additional info.
 * The base is given the VIVO_APPSTORE type and a fixed third argument of 1. toString and toJSON
 * add the same copied fields to the base class output.
 */
package com.galvivo.iapv4.vivo

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4
import org.json.JSONObject

class VivoStoreReceipt(product: IAPV4.IAPV4Product, vivoStorePurchaseInfo: VivoStorePurchaseInfo, additionalInfo: String?) : IAPV4.IAPV4Receipt(
    IAPV4.IAPV4Type.VIVO_APPSTORE, product, 1
) {
    val transNo : String
    val uid: String
    val vid: String
    val productId: String
    val cpOrderNumber : String
    val productPrice : String
    val isReOrder : Boolean

    override val hiveiapReceipt: String
    override val uniqueId: String

    override val purchaseLog: JSONObject
    override val bypassInfo: String

    init {
        transNo = vivoStorePurchaseInfo.transNo
        uid = vivoStorePurchaseInfo.uid
        vid = vivoStorePurchaseInfo.vid
        productId = vivoStorePurchaseInfo.productId
        cpOrderNumber = vivoStorePurchaseInfo.cpOrderNumber
        productPrice = vivoStorePurchaseInfo.productPrice
        isReOrder = vivoStorePurchaseInfo.isReOrder

        // Receipt for verification
        hiveiapReceipt = try {
            // The keys match the purchase fields one by one. If any put throws, the catch sets
            // hiveiapReceipt to an empty string, so construction does not fail at this step.
            val jsonObject = JSONObject()
            put(
                jsonObject,
                HiveKeys.KEY_transNo,
                transNo
            )
            put(jsonObject, HiveKeys.KEY_uid, uid)
            put(jsonObject, HiveKeys.KEY_vid, vid)
            put(jsonObject, HiveKeys.KEY_productId, productId)
            put(jsonObject, HiveKeys.KEY_cpOrderNumber, cpOrderNumber)
            put(
                jsonObject,
                HiveKeys.KEY_productPrice,
                productPrice
            )
            put(
                jsonObject,
                HiveKeys.KEY_is_reorder,
                isReOrder
            )
            jsonObject.toString()
        } catch (e: Throwable) {
            ""
        }
        // The Vivo transaction number is the unique ID. It is an empty string when the purchase
        // JSON had no transNo key.
        uniqueId = transNo
        // The purchase log holds only vid. If the put fails, an empty object is used instead.
        purchaseLog = try {
            val jsonObject = JSONObject()
            put(
                jsonObject,
                HiveKeys.KEY_purchase_vid,
                vid
            )
            jsonObject
        } catch (e: Throwable) {
            JSONObject()
        }
        bypassInfo = setBypassInfo()
        this.additionalInfo = additionalInfo
    }

    override fun toString(): String {
        // Starts from the base description and appends one indented line for each Vivo field.
        val sb = StringBuilder(super.toString())
        sb.append("\n    transNo: $transNo")
            .append("\n    uid: $uid")
            .append("\n    vid: $vid")
            .append("\n    productId: $productId")
            .append("\n    cpOrderNumber: $cpOrderNumber")
            .append("\n    productPrice: $productPrice")
            .append("\n    is_reorder: $isReOrder")
            .append("\n")
        return sb.toString()
    }

    override fun toJSON(): JSONObject {
        // Adds the Vivo fields to the base JSON under the same keys that hiveiapReceipt uses.
        val pobj = super.toJSON()
        put(pobj, HiveKeys.KEY_transNo, transNo)
        put(pobj, HiveKeys.KEY_uid, uid)
        put(pobj, HiveKeys.KEY_vid, vid)
        put(pobj, HiveKeys.KEY_productId, productId)
        put(pobj, HiveKeys.KEY_cpOrderNumber, cpOrderNumber)
        put(pobj, HiveKeys.KEY_productPrice, productPrice)
        put(pobj, HiveKeys.KEY_is_reorder, isReOrder)
        return pobj
    }
}
