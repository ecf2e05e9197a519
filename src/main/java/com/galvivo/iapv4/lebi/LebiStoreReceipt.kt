/*
 * Turns a parsed LebiStore purchase into an IAPV4 receipt of type HIVE_LEBI, copying every
 * purchase field and deriving the values the base receipt requires. hiveiapReceipt is a compact
 * JSON of uid, vid, vid type, trade number and bill item id, uniqueId is the trade number, and
 * purchaseLog carries the vid. toJSON adds all copied fields to the base JSON.
 */
package com.galvivo.iapv4.lebi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4
import org.json.JSONObject

class LebiStoreReceipt(product : IAPV4.IAPV4Product, additionalInfo: String?, lebiStorePurchaseInfo : LebiStorePurchaseInfo) :
    IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.HIVE_LEBI, product, 1) {
    /**
     * vidType is read from the base account when the receipt is created, before the init block
     * runs, so it is already set when hiveiapReceipt is built.
     */
    val vidType = this.account.vidType
    val tradeno : Long
    val uid : Long
    val vid : Long
    val billItemId : String
    val gameName : String
    val appId : String
    val tradeMoney : Int
    val tradeDate : String
    val itemName : String
    val originalJson : String
    override val hiveiapReceipt : String
    override val uniqueId : String
    override val purchaseLog : JSONObject
    override val bypassInfo : String

    init{
        tradeno = lebiStorePurchaseInfo.tradeNo
        uid = lebiStorePurchaseInfo.uid
        vid = lebiStorePurchaseInfo.vid
        billItemId = lebiStorePurchaseInfo.billItemId
        gameName = lebiStorePurchaseInfo.gameName
        appId = lebiStorePurchaseInfo.appId
        tradeMoney = lebiStorePurchaseInfo.tradeMoney
        tradeDate = lebiStorePurchaseInfo.tradeDate
        itemName = lebiStorePurchaseInfo.itemName
        originalJson = lebiStorePurchaseInfo.originalJson
        // Any exception while building this JSON is swallowed and the receipt text falls back to
        // an empty string, so construction does not fail here.
        hiveiapReceipt = runCatching {
            JSONObject().apply {
                put(HiveKeys.KEY_uid, uid)
                put(HiveKeys.KEY_vid, vid)
                put(HiveKeys.KEY_vid_type, vidType)
                put(HiveKeys.KEY_tradeno, tradeno)
                put(HiveKeys.KEY_billitemid, billItemId)
            }.toString()
        }.getOrDefault("")
        // The trade number becomes the identifier as text; for example, tradeno 987 gives uniqueId
        // "987".
        uniqueId = tradeno.toString()
        // The vid is logged as a string, so vid 5 becomes "5"; on failure an empty JSONObject is
        // used.
        purchaseLog = runCatching { JSONObject().apply { put(HiveKeys.KEY_purchase_vid, vid.toString()) } }.getOrElse { JSONObject() }
        // bypassInfo is computed only after all copied fields and the receipt values above are
        // assigned, and additionalInfo is set last.
        bypassInfo = setBypassInfo()
        this.additionalInfo = additionalInfo
    }

    override fun toString() = super.toString() +
            "\n    billItemId: $billItemId" +
            "\n" +
            "\n    uid: $uid" +
            "\n    vid: $vid" +
            "\n    tradeno: $tradeno" +
            "\n" +
            "\n    gameName: $gameName" +
            "\n    appId: $appId" +
            "\n    tradeMoney: $tradeMoney" +
            "\n    tradeDate: $tradeDate" +
            "\n    itemName: $itemName" +
            "\n    originalJson: $originalJson" +
            "\n"

    override fun toJSON() = super.toJSON().apply {
        put(HiveKeys.KEY_tradeno, tradeno)
        put(HiveKeys.KEY_uid, uid)
        put(HiveKeys.KEY_vid, vid)
        put(HiveKeys.KEY_billItemId, billItemId)
        put(HiveKeys.KEY_gameName, gameName)
        put(HiveKeys.KEY_appId, appId)
        put(HiveKeys.KEY_tradeMoney, tradeMoney)
        put(HiveKeys.KEY_tradeDate, tradeDate)
        put(HiveKeys.KEY_itemName, itemName)
        put(HiveKeys.KEY_originalJson, originalJson)
    }
}
