/*
 * Builds an IAPV4Receipt of type ONESTORE from an API v4 Response, copying the response header and
 * its result fields into properties in the first init block. The properties declared after that
 * block depend on this order. hiveiapReceipt nests the copied values as a header object with a
 * result child, uniqueId uses the transaction id, and purchaseLog records purchaseVid. toJSON and
 * toString expose the same copies flat, with the product wrapped in OneStoreApi4Product.
 */
package com.galvivo.iapv4.onestoreapi4

import com.prilerex.hivecore.HiveKeys.*
import com.prilerex.hivecore.put
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import com.skplanet.dodo.pdu.Response
import org.json.JSONObject

class OneStoreApi4Receipt (
        product: IAPV4Product,
        additionalInfo : String?,
        val purchaseVid : String?,
        val response : Response
) : IAPV4Receipt(
        type = IAPV4Type.ONESTORE,
        product = product,
        4
){
    /**
     * These are declared without initializers, so the init block below must assign each one before
     * use; txid is the only non-null one and receives response.result.txid.
     */
    var txid: String // 접수번호
    var api_version: String? // API 버전

    var identifier: String? // 호출자용 식별자
    var method: String? // 호출된 메소드 명

    var code: String? // 응답 코드
    var message: String? // 응답 메시지

    var receipt: String? //	구매 영수증의 zip 파일 경로
    var count: Int? //	구매 수량
    var oneStoreProduct: OneStoreApi4Product?

    init {
        txid = response.result.txid
        api_version = response.api_version

        identifier = response.identifier
        method = response.method

        code = response.result.code
        message = response.result.message

        receipt = response.result.receipt //	구매 영수증의 zip 파일 경로
        count = response.result.count //	구매 수량
        // Only the first entry of result.product is used; an empty list would throw here and abort
        // construction.
        oneStoreProduct = OneStoreApi4Product(response.result.product[0])

    }

    /**
     * Shape: {api_version, identifier, method, result: {code, message, txid, receipt, count,
     * product}}, with keys named by the HiveKeys constants; any exception gives an empty string.
     */
    override val hiveiapReceipt: String = try{
        val json = JSONObject().apply {
            put(KEY_api_version, api_version)
            put(KEY_identifier, identifier)
            put(KEY_method, method)
        }

        val resultJSON = JSONObject().apply {
            put(KEY_code, code)
            put(KEY_message, message)
            put(KEY_txid, txid)
            put(KEY_receipt, receipt)
            put(KEY_count, count)
            put(KEY_product, oneStoreProduct?.toJSONObject())
        }

        json.put(KEY_result, resultJSON)
        json.toString()
    } catch(e:Throwable){
        ""
    }

    /**
     * this field uniqueId MUST be txid.
     */
    override val uniqueId: String = response.result.txid

    override val purchaseLog: JSONObject = try {
        JSONObject().apply {
            put(KEY_purchase_vid, purchaseVid)
        }
    } catch (e:Throwable){
        JSONObject()
    }

    override val bypassInfo: String = setBypassInfo()

    init {
        // The constructor parameter additionalInfo shadows the inherited property, so this. is
        // needed to assign the base-class field.
        this.additionalInfo = additionalInfo
    }


    override fun toString(): String{
        val s = StringBuilder(super.toString())
                .append("\n    txid: $txid")
                .append("\n")

                .append("\n    api_version: $api_version")
                .append("\n    identifier: $identifier")
                .append("\n")

                .append("\n    method: $method")
                .append("\n    code: $code")
                .append("\n    message: $message")
                .append("\n    receipt: $receipt")
                .append("\n    count: $count")
                .append("\n")

                .append("\n    oneStoreProduct: $oneStoreProduct")
                .append("\n")

        return s.toString()
    }

    override fun toJSON() = super.toJSON().apply {
        put(KEY_txid, this@OneStoreApi4Receipt.txid)
        put(KEY_api_version, this@OneStoreApi4Receipt.api_version)
        put(KEY_identifier, this@OneStoreApi4Receipt.identifier)
        put(KEY_method, this@OneStoreApi4Receipt.method)
        put(KEY_code, this@OneStoreApi4Receipt.code)
        put(KEY_message, this@OneStoreApi4Receipt.message)
        put(KEY_receipt, this@OneStoreApi4Receipt.receipt)
        put(KEY_count, this@OneStoreApi4Receipt.count)
        // Unlike in hiveiapReceipt, the product goes in as a JSON string here, and an absent
        // product becomes an empty string.
        put(KEY_oneStoreProduct, oneStoreProduct?.toJSONObject()?.toString() ?: "")
    }
}
