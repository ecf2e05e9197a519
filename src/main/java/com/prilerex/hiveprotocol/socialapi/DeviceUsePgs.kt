/*
 * Asks the server whether this device should use PGS and how many retries to allow, over an
 * encrypted exchange. At construction, the app id and retry keys are added to jsonBody.
 * toCoreRequest lets the base class build coreRequest, then puts a seconds timestamp in the
 * REQ-TIMESTAMP header and the MD5 of the plain body in REQ-AUTHKEY. It then replaces the body
 * with a Base64 AES128 encryption keyed from that timestamp. DeviceUsePgsResponse reverses this
 * using the timestamp and auth key headers on the response. It then reads error_code, error_msg,
 * use_pgs and maxretrypgs from the decrypted JSON.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.Result
import com.prilerex.hivecore.StringUtil.toBase64Decode
import com.prilerex.hivecore.StringUtil.toBase64Encode
import com.prilerex.hivecore.StringUtil.toHexString
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class DeviceUsePgs : SocialApi() {
    class DeviceUsePgsResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        /**
         * Stays false unless a successful, decrypted response sets use_pgs.
         */
        var usePgs: Boolean = false

        /**
         * Defaults to 1, both when the response fails and when maxretrypgs is absent.
         */
        var maxRetryPgs: Int = 1

        init {
            try {
                // A failed core response skips decryption entirely, so usePgs and maxRetryPgs keep
                // their defaults.
                if (coreResponse.isSuccess) {
                    val reqTimestamp = coreResponse.header["REQ-TIMESTAMP"] as String?
                    val resAuthKey = coreResponse.header["REQ-AUTHKEY"] as String?
                    val timestampMd5 = Crypto.md5(reqTimestamp?.toByteArray())?.toHexString()
                    // The AES key is the first 16 hex chars of the timestamp's MD5
                    val decryptContent = Crypto.decrypt(
                        Crypto.CryptoType.AES128,
                        timestampMd5?.substring(0, 16)?.toByteArray(),
                        content?.toBase64Decode()
                    )
                    // The decrypted content is accepted only if its MD5 matches the auth key header
                    if (decryptContent != null && resAuthKey == Crypto.md5(decryptContent)
                            ?.toHexString()
                    ) {
                        contentString = decryptContent.toString(Charsets.UTF_8)
                    } else {
                        // Clearing contentString and setting DecryptionFailed makes the result
                        // check below skip all JSON parsing.
                        contentString = ""
                        this.result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                    }

                    if (this.result.isSuccess) {
                        // getInt throws when error_code is missing, and the catch below then turns
                        // that into errorCode -1.
                        errorCode = contentJSONObject.getInt("error_code")
                        errorMsg = contentJSONObject.optString("error_msg")
                        // isSuccess is checked after errorCode is assigned, so the PGS fields are
                        // read only for a response without an error.
                        if (isSuccess) {
                            usePgs = contentJSONObject.optBoolean("use_pgs" ,false)
                            maxRetryPgs = contentJSONObject.optInt("maxretrypgs", 1)
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure in header handling, decryption or parsing ends here, leaving usePgs
                // and maxRetryPgs at their defaults.
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                errorCode = -1
                errorMsg = "[Exception] $e"
            }
        }
    }

    /**
     * The keys are added when the object is constructed, so they are already in jsonBody before
     * toCoreRequest runs.
     */
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_retrypgs)
    }

    lateinit var response: DeviceUsePgsResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.deviceUsePGS
        // The base result is discarded; the call is made for its effect on coreRequest, which the
        // steps below then modify.
        super.toCoreRequest()
        // The timestamp is in whole seconds, e.g. 12345678 ms becomes "12345", and the same string
        // feeds both the header and the key.
        val reqTimestamp = (System.currentTimeMillis() / 1000).toString()
        coreRequest.header["REQ-TIMESTAMP"] = reqTimestamp
        // The hash is taken over the body before encryption, so REQ-AUTHKEY covers the plain body;
        // if md5 yields null, no auth key header is set.
        Crypto.md5(coreRequest.body)?.toHexString()?.let {
            coreRequest.header["REQ-AUTHKEY"] = it
        }
        // The body is AES-encrypted with a key derived from the timestamp, then Base64-encoded
        val encryptedBody = Crypto.encrypt(
            Crypto.CryptoType.AES128,
            (Crypto.md5(reqTimestamp.toByteArray())
                ?.toHexString()?.substring(0, 16))?.toByteArray(),
            coreRequest.body
        )
        // When encryption or encoding yields null, the body is left as it was.
        encryptedBody?.toBase64Encode()?.let {
            coreRequest.body = it
        }
        return coreRequest
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceUsePgsResponse(coreResponse)
    }
}
