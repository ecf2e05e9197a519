/*
 * Builds provision requests whose JSON body is signed and then AES-128 encrypted, and parses
 * provision responses by reversing those steps. toCoreRequest serializes jsonBody, puts the
 * SHA-256 hex of the plain body in SIGNATURE, derives the key from the TIMESTAMP value and
 * replaces the body with the Base64 ciphertext. ProvisionResponse reads both headers back, derives
 * the same key, decrypts the content and accepts it only when its hash matches SIGNATURE.
 * Subclasses set the URL and body fields before calling this toCoreRequest.
 */
package com.prilerex.hiveprotocol.provision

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

open class Provision : ProtocolRequest() {
    override fun toCoreRequest(): Request {
        // Runs before serialization so whatever putCI adds is part of the signed and encrypted
        // body.
        jsonBody.putCI()
        super.coreRequest.body = jsonBody.toString().toByteArray()
        // Whole seconds since the epoch; the same string is sent as TIMESTAMP and hashed for the
        // key, so the receiver can rebuild the key from the header.
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        super.coreRequest.header["TIMESTAMP"] = timestamp
        // The signature covers the plain JSON bytes, taken before encryption replaces the body.
        Crypto.sha256(super.coreRequest.body)?.toHexString()?.let { super.coreRequest.header["SIGNATURE"] = it }

        super.coreRequest.header["ISCRYPT"] = "1"
        // The AES key is the first 16 hex chars of the timestamp's SHA-256.
        val key = Crypto.sha256(timestamp.toByteArray())?.toHexString()
        val secureData: ByteArray = Crypto.encrypt(
            Crypto.CryptoType.AES128,
            key?.substring(0, 16)?.toByteArray(),
            super.coreRequest.body
        )?.toBase64Encode() ?: return super.toCoreRequest()
        super.coreRequest.body = secureData

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
    }

    open class ProvisionResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        /**
         * Stays -1 unless decryption and signature checks pass and result_code parses; isSuccess
         * needs exactly 0.
         */
        var resultCode = -1
        var resultMsg: String = ""
        override val isSuccess: Boolean
            get() = resultCode == 0

        init {
            if (coreResponse.isSuccess) {
                try {
                    val timestamp: String? = coreResponse.header["TIMESTAMP"] as String?
                    val signature: String? = coreResponse.header["SIGNATURE"] as String?
                    val key = Crypto.sha256(timestamp?.toByteArray())?.toHexString()
                    val secureData =
                        Crypto.decrypt(
                            Crypto.CryptoType.AES128,
                            key?.substring(0, 16)?.toByteArray(),
                            content?.toBase64Decode()
                        )
                    // The decrypted body must match the SHA-256 signature sent in the header.
                    if (secureData == null || signature != Crypto.sha256(secureData)?.toHexString()) {
                        // Clearing the content and recording DecryptionFailed in result is what
                        // the check below consults before parsing.
                        contentString = ""
                        result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                    } else {
                        contentString = String(secureData)
                    }

                    if (result!!.isSuccess) {
                        // getInt throws on a missing result_code, landing in the catch with
                        // resultCode -1; optString gives an empty result_msg when absent.
                        resultCode = contentJSONObject!!.getInt("result_code")
                        resultMsg = contentJSONObject!!.optString("result_msg")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }

        /**
         * Only the exact strings TRUE, 1 and true map to true; null, True or anything else gives
         * false.
         */
        open fun convertProvisionFlagResponse(data: String?): Boolean {
            return when (data) {
                "TRUE", "1", "true" -> true
                else -> false
            }
        }
    }
}
