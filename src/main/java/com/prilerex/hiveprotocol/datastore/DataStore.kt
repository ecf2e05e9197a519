/*
 * Builds signed JSON requests for data-store endpoints and parses their replies. Subclasses set
 * the URL and seed body keys, then call toCoreRequest here, which adds a timestamp and nonce,
 * RSA-encrypts a copy of the identity fields with publicKey into a "Signing" header, and
 * serializes the body before the base class finishes. Replies are wrapped in DataStoreResponse,
 * where success means msg_code 0, not just transport success.
 */
package com.prilerex.hiveprotocol.datastore

import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.StringUtil
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse
import java.security.SecureRandom
import org.json.JSONObject

open class DataStore : ProtocolRequest() {
  /**
   * Its bytes are passed as the RSA key; the Signing header is added only if encryption and Base64
   * encoding both return non-null.
   */
  var publicKey: String? = null

  override fun toCoreRequest(): Request {
    putCI(jsonBody)
    coreRequest.contentType = Request.ContentType.JSON

    val timestamp: Long = System.currentTimeMillis() / 1000L
    // Nonce is in 0..999, so repeats within the same second are possible.
    val nonce: Int = SecureRandom().nextInt(1000)
    jsonBody.put(HiveKeys.KEY_timestamp, timestamp)
    jsonBody.put(HiveKeys.KEY_nonce, nonce)
    // Same timestamp and nonce as the body, so the signed copy and the plain body agree.
    val cryptJson: JSONObject = JSONObject()
    cryptJson.put(HiveKeys.KEY_player_id, jsonBody.optString(HiveKeys.KEY_player_id.value))
    cryptJson.put(HiveKeys.KEY_did, jsonBody.optString(HiveKeys.KEY_did.value))
    cryptJson.put(HiveKeys.KEY_token, jsonBody.optString(HiveKeys.KEY_token.value))
    cryptJson.put(HiveKeys.KEY_timestamp, timestamp)
    cryptJson.put(HiveKeys.KEY_nonce, nonce)

    // RSA-encrypted identity fields are sent as the "Signing" header
    Crypto
      .encrypt(
        type = Crypto.CryptoType.RSA,
        key = this.publicKey?.toByteArray(),
        data = cryptJson.toString().toByteArray(),
        blockType = Crypto.BlockType.ECB,
        paddingType = Crypto.PaddingType.PKCS1Padding
      )
      ?.let {
        StringUtil.toBase64Encode(it, 2)?.let {
          coreRequest.header.put("Signing", String(it))
        }
      }

    // Serialized after timestamp and nonce are added, so both reach the server.
    coreRequest.body = jsonBody.toString().toByteArray()
    return super.toCoreRequest()
  }

  override fun toResponse(coreResponse: Response) {

  }


  open class DataStoreResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
    var msgCode: Int = -1
    var msg: String = ""
    var data: JSONObject? = null

    init {
      try {
        // On transport failure the server's "detail" text becomes msg and msgCode stays -1.
        if (coreResponse.isSuccess) {
          this.msgCode = this.contentJSONObject.getInt("msg_code")
          this.msg = this.contentJSONObject.optString("msg")

          if (this.msgCode == 0) {
            this.data = this.contentJSONObject.optJSONObject("data")
          }
        } else {
          this.msg = this.contentJSONObject.optString("detail")
        }
      } catch (e: Exception){
        Logger.protocolLog(e.toString(), Logger.LogType.Warning)
        msgCode = -1
        msg = "[Exception] $e"
      }
    }

    override val isSuccess: Boolean
      get() = msgCode == 0
  }
}
