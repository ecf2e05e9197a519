/*
 * Builds an OPPO store receipt from an already parsed OppoStorePurchaseInfo. The init block copies
 * the five purchase fields first, because the receipt string, unique id and purchase log are all
 * built from them. setBypassInfo() is called only after those three are assigned, and
 * additionalInfo is set last. toString and toJSON add the same five fields to the base class
 * output.
 */
package com.galvivo.iapv4.oppo

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4
import org.json.JSONObject

class OppoStoreReceipt(
    product: IAPV4.IAPV4Product,
    oppoStorePurchaseInfo: OppoStorePurchaseInfo,
    additionalInfo: String?
) : IAPV4.IAPV4Receipt(
    IAPV4.IAPV4Type.OPPO_APPMARKET,
    product,
    1
) {
    var orderId: String
    var uid: String
    var vid: String
    var productId: String
    var oppoUid: String

    override val hiveiapReceipt: String
    override val purchaseLog: JSONObject
    override val uniqueId: String // 영수증 별 고유값
    override val bypassInfo: String
    override fun toString(): String {
        // super 의 toString() 에 필드 정보를 덧붙임
        val sb = StringBuilder(super.toString())
        sb.append("\n    orderId: ").append(orderId)
            .append("\n    uid: ").append(uid)
            .append("\n    vid: ").append(vid)
            .append("\n    productId: ").append(productId)
            .append("\n    oppoUid: ").append(oppoUid)
            .append("\n")
        return sb.toString()
    }

    /**
     * These are the same five keys that init writes into hiveiapReceipt, added here to the base
     * class JSON.
     */
    override fun toJSON(): JSONObject {
        val json = super.toJSON()
        json.put(HiveKeys.KEY_orderId, orderId)
        json.put(HiveKeys.KEY_uid, uid)
        json.put(HiveKeys.KEY_vid, vid)
        json.put(HiveKeys.KEY_productId, productId)
        json.put(HiveKeys.KEY_oppoUid, oppoUid)
        return json
    }

    init {
        orderId = oppoStorePurchaseInfo.orderId
        uid = oppoStorePurchaseInfo.uid
        vid = oppoStorePurchaseInfo.vid
        productId = oppoStorePurchaseInfo.productId
        oppoUid = oppoStorePurchaseInfo.oppoUid
        // If building the JSON throws anything, the receipt string becomes empty instead of
        // failing construction.
        hiveiapReceipt = try {
            val jsonObject = JSONObject()
            jsonObject.put(HiveKeys.KEY_orderId, orderId)
            jsonObject.put(HiveKeys.KEY_uid, uid)
            jsonObject.put(HiveKeys.KEY_vid, vid)
            jsonObject.put(HiveKeys.KEY_productId, productId)
            jsonObject.put(HiveKeys.KEY_oppoUid, oppoUid)
            jsonObject.toString()
        } catch (ex: Throwable) {
            ""
        }
        // The unique id is orderId, so two receipts with the same orderId share one unique id.
        uniqueId = orderId
        // The log carries only vid, under the purchase_vid key, and falls back to an empty object
        // if building it throws.
        purchaseLog = try {
            val jsonObject = JSONObject()
            jsonObject.put(HiveKeys.KEY_purchase_vid, vid)
            jsonObject
        } catch (ex: Throwable) {
            JSONObject()
        }
        bypassInfo = setBypassInfo()
        this.additionalInfo = additionalInfo
    }
}
