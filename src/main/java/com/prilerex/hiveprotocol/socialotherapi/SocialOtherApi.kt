/*
 * Builds a request whose body format depends on requestType, and reads a JSON reply carrying an
 * error code and message. toCoreRequest fills in the Accept header, content type and body of
 * coreRequest, then hands off to the parent. SocialOtherApiResponse parses error_code and
 * error_msg when it is constructed, and its isSuccess is based only on that parsed code.
 */
package com.prilerex.hiveprotocol.socialotherapi

import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.StringUtil
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

open class SocialOtherApi : ProtocolRequest() {
    /**
     * A value of 1 sends the JSON body RSA-encrypted and base64-encoded; any other value sends the
     * JSON as plain text.
     */
    var requestType = 0

    /**
     * Its bytes are passed to Crypto.encrypt as the RSA key, and it is read only when requestType
     * is 1.
     */
    var publicKey = ""

    override fun toCoreRequest(): Request {
        when(requestType) {
            1 -> {
                coreRequest.header.put("Accept", Request.ContentType.JSON.value)
                coreRequest.contentType = Request.ContentType.TEXT_PLAIN

                // RSA-encrypt the body with the public key; send an empty body on failure
                try {
                    val data = Crypto.encrypt(
                        Crypto.CryptoType.RSA,
                        publicKey.toByteArray(),
                        jsonBody.toString().toByteArray(),
                        blockType = Crypto.BlockType.None,
                        paddingType = Crypto.PaddingType.PKCS1Padding
                    )
                    if (data != null) {
                        // NO_WRAP keeps the base64 output on a single line, so the body has no
                        // line breaks.
                        val base64 = StringUtil.toBase64Encode(data, android.util.Base64.NO_WRAP)
                        if (base64 != null)
                            coreRequest.body = base64
                        else
                            throw Exception("Encrypt failed.")
                    } else
                        throw Exception("Encrypt failed.")
                } catch (e: Exception) {
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    // The request still goes out, but with an empty body.
                    coreRequest.body = ByteArray(0)
                }
            }
            2 -> {
                // putCI runs only on the plain branches, so an encrypted body in case 1 is built
                // without it.
                jsonBody.putCI()
                coreRequest.header.put("Accept", Request.ContentType.JSON.value)
                coreRequest.contentType = Request.ContentType.TEXT_PLAIN
                coreRequest.body = jsonBody.toString().toByteArray()
            }
            else -> {
                jsonBody.putCI()
                coreRequest.header.put("Accept", Request.ContentType.JSON.value)
                coreRequest.contentType = Request.ContentType.TEXT_PLAIN
                coreRequest.body = jsonBody.toString().toByteArray()
            }
        }
        // The parent is called last so that it sees the header, content type and body set above.
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {

    }

    open class SocialOtherApiResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        public var errorCode = -1
        public var errorMsg = ""

        init {
            try {
                if (coreResponse.isSuccess) {
                    // getInt throws if error_code is missing or not numeric, which lands in the
                    // catch and leaves errorCode at -1.
                    errorCode = contentJSONObject.getInt("error_code")
                    errorMsg  = contentJSONObject.optString("error_msg")
                }
            } catch (e: Exception) {
                Logger.protocolLog("$e", Logger.LogType.Warning)
                errorCode = -1
                errorMsg  = "[Exception] $e"
            }
        }

        /**
         * A failed transport skips parsing, so errorCode stays -1 and this is false.
         */
        override val isSuccess: Boolean get() = errorCode == 0

    }
}
