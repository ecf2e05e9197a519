/*
 * Encrypts outgoing login center JSON bodies and decrypts and verifies the replies. Subclasses add
 * their keys in init blocks that run after the base keys added here, set coreRequest.url, and then
 * call toCoreRequest, which serialises the body, stamps the Timestamp and Hash headers and
 * replaces the body with AES output. LoginCenterResponse derives the same key from the reply's
 * Timestamp header, checks the Hash, and then reads errno, error and any block details.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.Result
import com.prilerex.hivecore.StringUtil.toBase64Decode
import com.prilerex.hivecore.StringUtil.toBase64Encode
import com.prilerex.hivecore.StringUtil.toHexString
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

open class LoginCenter : ProtocolRequest() {
    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()
        // The timestamp is in whole seconds; for example, 1234567 ms becomes "1234". The same
        // string feeds both the header and the key, so the two cannot drift apart.
        val time = (System.currentTimeMillis()/1000).toString()
        coreRequest.header["Timestamp"] = time
        // The SHA-1 hex is taken over the plaintext body, before encryption; if sha1 returns null,
        // the Hash header is left out.
        Crypto.sha1(coreRequest.body)?.toHexString()?.let {
            coreRequest.header["Hash"] = it
        }
        // AES key: first 16 hex chars of the SHA-1 of the timestamp; the encrypted body is sent Base64-encoded
        val bytes = Crypto.encrypt(Crypto.CryptoType.AES128,
            (Crypto.sha1(time.toByteArray())?.toHexString()?.substring(0, 16))?.toByteArray(),
            coreRequest.body)
        // If encryption or Base64 encoding yields null, the plaintext JSON is sent unchanged.
        if (bytes != null) {
            val base64 = bytes.toBase64Encode()
            if (base64 != null) {
                coreRequest.body = base64
            }
        }
        return super.toCoreRequest()
    }

    /**
     * This is left empty because decryption happens in the LoginCenterResponse constructor, which
     * subclasses trigger from their own toResponse.
     */
    override fun toResponse(coreResponse: Response) {

    }

    open class LoginCenterResponse(coreResponse : Response) : ProtocolResponse(coreResponse) {
        /**
         * errno starts at -1, so a reply that never reaches parsing counts as failed.
         */
        override val isSuccess: Boolean get() {return errno == 0 || errno == 2300}
        var errno = -1
        var error = ""
        var block_title = ""
        var block_message = ""
        var block_html_message = ""
        var block_button = ""
        var block_action = -1
        var block_customerButton = ""
        var block_customerLink = ""

        init {
            try {
                if (coreResponse.isSuccess) {
                    val time = coreResponse.header["Timestamp"]
                    val hash = coreResponse.header["Hash"]
                    // Same key derivation as the request; the decrypted content must match the "Hash" header
                    val key = Crypto.sha1(time?.toByteArray())?.toHexString()?.substring(0, 16)?.toByteArray()
                    val content = (this.content)?.toBase64Decode()
                    val decContent = Crypto.decrypt(Crypto.CryptoType.AES128, key, content)
                    if (decContent == null ||
                        hash != Crypto.sha1(decContent)?.toHexString()) {
                        contentString = ""
                        result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                    } else
                        contentString = String(decContent)
                    if (result.isSuccess) {
                        // getInt throws when errno is missing, and the catch below then resets
                        // errno to -1.
                        errno = contentJSONObject.getInt("errno")
                        error = contentJSONObject.optString("error")
                        // errno 2000 carries a block object; getInt and getString throw on missing
                        // fields, so a partial block ends in errno -1 with the earlier block
                        // fields already set.
                        if (errno == 2000) {
                            contentJSONObject.optJSONObject("block")?.let {
                                block_title = it.optString("title")
                                block_message = it.optString("message")
                                block_html_message = it.optString("html_message")
                                block_button = it.optString("button")
                                block_action = it.getInt("action")
                                block_customerButton = it.getString("customerButton")
                                block_customerLink = it.getString("customerLink")
                            }
                        }
                    }
                }
            } catch (e : Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                errno = -1
                error = "[Exception] $e"
            }
        }
    }

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_hive_country)
        jsonBody.put(HiveKeys.KEY_timezone)
    }
}
