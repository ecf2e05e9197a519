/*
 * Wraps membership requests in a signed, AES-encrypted envelope and unwraps replies the same way.
 * toCoreRequest serializes jsonBody, stamps a timestamp in seconds and signs the plain body with
 * its SHA-256 hex. It then encrypts the body and Base64-encodes it under a key derived from that
 * timestamp. MembershipResponse reverses these steps using the reply's own TIMESTAMP and SIGNATURE
 * headers, and only then reads result_code. Subclasses set the URL before calling toCoreRequest.
 */
package com.prilerex.hiveprotocol.membership

import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.Result
import com.prilerex.hivecore.StringUtil
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

open class Membership : ProtocolRequest() {
    open class MembershipResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {

        var resultCode = -1
        var resultMsg = ""

        /**
         * Only result_code values of zero or more count as success. The default of -1 means no
         * valid reply was parsed.
         */
        override val isSuccess: Boolean get() {
            return resultCode >= 0
        }

        init {
            try {
                if (coreResponse.isSuccess) {
                    val timeStamp = coreResponse.header["TIMESTAMP"] as String?
                    val signature = coreResponse.header["SIGNATURE"] as String?

                    // AES key: first 16 hex chars of SHA-256 of the timestamp header
                    val key = Crypto.sha256(timeStamp?.toByteArray())?.let { StringUtil.toHexString(it) }?.substring(0, 16)?.toByteArray()
                    val playload = Crypto.decrypt(Crypto.CryptoType.AES128, key, content?.let { StringUtil.toBase64Decode(it) })
                    // The reply is rejected if the payload is null or the signature does not match
                    // the SHA-256 hex of the decrypted bytes.
                    if (playload != null && signature == Crypto.sha256(playload)?.let { StringUtil.toHexString(it) }) {
                        contentString = String(playload)
                    }
                    else {
                        contentString = ""
                        result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                    }
                    if(result.isSuccess){
                        // getInt throws when result_code is missing or not numeric, and the catch
                        // below then resets resultCode to -1.
                        resultCode = contentJSONObject.getInt("result_code")
                        resultMsg = contentJSONObject.optString("result_msg")
                    }
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                resultCode = -1
                resultMsg = "[Exception] $e"
            }
        }
    }

    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()
        // The timestamp is in whole seconds, so a clock reading of 12345678 ms gives "12345". The
        // same string seeds the key and fills the header.
        val timeStamp = (System.currentTimeMillis() / 1000).toString()
        coreRequest.header.put("TIMESTAMP", timeStamp)
        Crypto.sha256(coreRequest.body)?.let { StringUtil.toHexString(it) }?.let { coreRequest.header.put("SIGNATURE", it) }
        coreRequest.header.put("ISCRYPT", "1")
        // Body is AES-encrypted with a key derived from the timestamp, then Base64-encoded
        val key = Crypto.sha256(timeStamp.toByteArray())?.let { StringUtil.toHexString(it) }?.substring(0, 16)?.toByteArray()
        Crypto.encrypt(Crypto.CryptoType.AES128, key, coreRequest.body)?.let { StringUtil.toBase64Encode(it) }?.let { coreRequest.body = it }
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {

    }
}
