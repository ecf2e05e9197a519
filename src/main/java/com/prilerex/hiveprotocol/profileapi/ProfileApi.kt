/*
 * Wraps profile requests in a shared signed and AES-128-encrypted exchange, and unwraps the
 * matching replies. Subclasses fill jsonBody and set the URL, then call toCoreRequest here, which
 * signs, encrypts and encodes the body before handing off to the base request. ProfileApiResponse
 * reverses this using the reply's own TIMESTAMP header and checks its SIGNATURE. Subclasses call
 * toResponse and then build their own response from the same core response.
 */
package com.prilerex.hiveprotocol.profileapi

import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.Result
import com.prilerex.hivecore.StringUtil.toBase64Decode
import com.prilerex.hivecore.StringUtil.toBase64Encode
import com.prilerex.hivecore.StringUtil.toHexString
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

/**
 * Hive프로필 프로토콜
 * @constructor Hive API 와 통신 수행 핵심 클래스
 */
open class ProfileApi : ProtocolRequest() {

    override fun toCoreRequest(): Request {
        jsonBody.putCI()

        coreRequest.body = jsonBody.toString().toByteArray()

        // timestamp
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        coreRequest.header.put("TIMESTAMP", timestamp)

        // signature
        val sig = Crypto.sha256(coreRequest.body)?.toHexString()
        // The SHA-256 hex signature is taken over the plaintext JSON before encryption replaces
        // the body.
        if(sig != null)
            coreRequest.header.put("SIGNATURE", sig)

        coreRequest.header.put("ISCRYPT", "1")

        // AES-128
        val keyStr = Crypto.sha256(timestamp.toByteArray(Charsets.UTF_8))?.toHexString()?.substring(0,16)
        // The key is the first 16 of the 64 hex characters of SHA-256 over the seconds timestamp,
        // so its UTF-8 bytes form a 16-byte AES-128 key.
        val cipher = Crypto.encrypt(Crypto.CryptoType.AES128, keyStr?.toByteArray(Charsets.UTF_8), coreRequest.body)
        // base64encode
        val b64 = cipher?.toBase64Encode()
        if(b64 != null)
            coreRequest.body = b64

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
    }

    open class ProfileApiResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        /**
         * Stays -1 unless a decrypted body yields result_code, so any failed transport, decryption
         * or parse leaves isSuccess false.
         */
        var resultCode = -1
        var resultMsg = ""

        init {
            try {
                if(coreResponse.isSuccess) {
                    // timestamp
                    val timestamp = coreResponse.header["TIMESTAMP"] as String?
                    // checksum
                    val sig = coreResponse.header["SIGNATURE"] as String?

                    // AES-128
                    val keyStr = Crypto.sha256(timestamp?.toByteArray(Charsets.UTF_8) )?.toHexString()?.substring(0,16)
                    // base64decode
                    val b64 = content?.toBase64Decode()
                    val plain = Crypto.decrypt(Crypto.CryptoType.AES128, keyStr?.toByteArray(Charsets.UTF_8), b64)
                    // checksum
                    val sigmine = if(plain != null) Crypto.sha256(plain)?.toHexString() else null

                    // Decryption counts only if the SHA-256 hex of the plaintext equals the
                    // SIGNATURE header; otherwise the content is emptied and the result is marked
                    // DecryptionFailed.
                    if(plain != null && sig == sigmine)
                    {
                        contentString = String(plain, Charsets.UTF_8)
                    }
                    else
                    {
                        contentString = ""
                        result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                    }

                    if(result.isSuccess) {
                        resultCode = contentJSONObject.getInt("result_code")
                        resultMsg = contentJSONObject.optString("result_msg")
                    }
                }
            }
            catch (e: Exception){
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                resultCode = -1
                resultMsg = "[Exception] $e"
            }

        }

        override val isSuccess: Boolean
            get() = resultCode >= 0
    }

}
