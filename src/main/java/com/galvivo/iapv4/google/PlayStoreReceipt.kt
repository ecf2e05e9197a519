/*
 * Wraps a completed Google Play Billing purchase as a store receipt by copying the purchase's
 * fields into read-only properties at construction. Two payloads are derived from those
 * properties. hiveiapReceipt is a JSON string holding only the signed purchase data and its
 * signature, while toJSON is a fuller record that also carries product, account and server
 * details. Property initializers run top to bottom, so each derived value reads fields declared
 * above it. Any exception while building hiveiapReceipt or purchaseLog is swallowed and yields an
 * empty string or an empty object.
 */
package com.galvivo.iapv4.google

import com.android.billingclient.api.Purchase
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys.*
import com.prilerex.hivecore.put
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import org.json.JSONObject

internal class PlayStoreReceipt(product: IAPV4Product, playStoreProduct:PlayStoreProduct, playStorePurchase: Purchase):
    IAPV4Receipt(IAPV4Type.GOOGLE_PLAYSTORE, product, 3){
    // 상점에서 반환된 purchase 에 대한 정보(signed purchase data (JSON String 임))
    val purchaseData: String = playStorePurchase.originalJson

    // purchase data 로 Google Play 가 signed 한 문자열
    val signature: String = playStorePurchase.signature

    val itemType: String = playStoreProduct.type
    val orderId: String = playStorePurchase.orderId
    val packageName: String = playStorePurchase.packageName
    /**
     * Only the first product ID of the purchase is kept, so a purchase covering several products
     * is recorded under that one ID.
     */
    val productId: String = playStorePurchase.products[0];
    val purchaseTime: Long = playStorePurchase.purchaseTime
    val purchaseState: Int = playStorePurchase.purchaseState
    val developerPayload: String = playStorePurchase.developerPayload

    /** 서버 구매 검증을 위해 필요한 값이다. **/
    val token: String = playStorePurchase.purchaseToken

    // 게임에서 지정한 화폐 단위와 가격
    val gameCurrency = product.currency
    val gamePrice = product.price

    /**
     * obfuscatedAccountId 는
     * 구매 시 따로 값을 지정한 경우에만 전달이 됩니다.
     */
    val obfuscatedAccountId: String? =  playStorePurchase.accountIdentifiers?.obfuscatedAccountId

    /**
     * Read once from Configuration when this receipt is built, so a later configuration change
     * does not show in toJSON.
     */
    val serverId = Configuration.serverId

    /**
     * Must stay below purchaseData and signature because initializers run in declaration order,
     * and moved above them it would read unset values.
     */
    override val hiveiapReceipt: String = kotlin.runCatching {
        JSONObject().let { root: JSONObject ->

            put(root, KEY_purchase_data, purchaseData)
            put(root, KEY_signature, signature)

            root.toString()
        }
    }.getOrDefault("")

    // orderId 가 비어 있으면 purchaseToken 을 사용
    override val uniqueId: String = playStorePurchase.orderId
        .takeUnless { orderId.isBlank() }
        ?: playStorePurchase.purchaseToken

    /**
     * The log holds only the account identifier, under the user ID hash key, and is an empty
     * object if building it throws.
     */
    override val purchaseLog: JSONObject = kotlin.runCatching {
        JSONObject().let { json: JSONObject ->

            put(json, KEY_user_id_hash, obfuscatedAccountId)

            json
        }
    }.getOrDefault(JSONObject())

    /**
     * Evaluated after every property above but before the init block below, so additionalInfo is
     * not yet set from developerPayload when setBypassInfo runs.
     */
    override val bypassInfo: String = setBypassInfo()

    init {
        this.additionalInfo = developerPayload
    }

    /**
     * Appends the copied purchase fields to the base description, one per indented line, and
     * leaves out the account identifier and server ID.
     */
    override fun toString(): String {
        return super.toString()
            .plus("\n    purchaseData: ${purchaseData}")
            .plus("\n    signature: ${signature}")
            .plus("\n")
            .plus("\n    itemType: $itemType")
            .plus("\n    orderId: $orderId")
            .plus("\n    packageName: $packageName")
            .plus("\n    productId: $productId")
            .plus("\n    purchaseTime: $purchaseTime")
            .plus("\n    purchaseState: $purchaseState")
            .plus("\n    developerPayload: $developerPayload")
            .plus("\n    token: $token")
            .plus("\n    gameCurrency: $gameCurrency")
            .plus("\n    gamePrice: $gamePrice")
            .plus("\n")
    }

    override fun toJSON(): JSONObject {
        return super.toJSON()
            .let { json: JSONObject ->

                // 원본 정보
                put(json, KEY_purchaseData, purchaseData)
                put(json, KEY_signature, signature)

                put(json, KEY_itemType, itemType)
                put(json, KEY_orderId, orderId)
                put(json, KEY_packageName, packageName)
                put(json, KEY_sku, productId)
                put(json, KEY_developerPayload, developerPayload)
                put(json, KEY_token, token)
                // Uses the account's vid, falling back to its uid when vid is null.
                put(json, KEY_vid, (account.vid?:account.uid))

                put(json, KEY_gameCurrency, gameCurrency)
                put(json, KEY_gamePrice, gamePrice)

                put(json, KEY_serverId, serverId)

                json
            }
    }
}
