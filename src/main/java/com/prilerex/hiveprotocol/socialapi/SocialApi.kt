/*
 * Base class for the social requests. Each subclass sets the URL and then calls this
 * toCoreRequest, which gives the shared coreRequest a JSON Accept header, a plain-text content
 * type and a body chosen by requestType, then hands off to ProtocolRequest. SocialApiResponse
 * reads error_code and error_msg from successful replies, and isSuccess holds only when error_code
 * was 0.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.StringUtil
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

open class SocialApi: ProtocolRequest() {
    /**
     * Only 1 selects the RSA-encrypted, Base64-encoded body, which skips putCI. 2 and every other
     * value, including the default 0, call putCI and send the JSON text unencrypted.
     */
    var requestType = 0
    var subPath = ""
    var publicKey: String = ""

    override fun toCoreRequest(): Request {
        when (requestType) {
            1 -> {
                coreRequest.apply {
                    header["Accept"] = Request.ContentType.JSON.value
                    contentType = Request.ContentType.TEXT_PLAIN

                    // Sends an empty body when encryption fails
                    try {
                        // A null result from Crypto.encrypt is turned into an exception, so it
                        // ends on the same empty-body path as a thrown error.
                        body = Crypto.encrypt(
                            Crypto.CryptoType.RSA,
                            publicKey.toByteArray(),
                            jsonBody.toString().toByteArray(),
                            Crypto.BlockType.None,
                            Crypto.PaddingType.PKCS1Padding
                        )?.let { StringUtil.toBase64Encode(it, 2) } ?: throw Exception("Encrypt failed.")
                    } catch (e: Exception) {
                        Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                        body = ByteArray(0)
                    }
                }
            }

            2 -> {
                jsonBody.putCI()

                coreRequest.apply {
                    header["Accept"] = Request.ContentType.JSON.value
                    contentType = Request.ContentType.TEXT_PLAIN

                    body = jsonBody.toString().toByteArray()
                }
            }

            else -> {
                jsonBody.putCI()

                coreRequest.apply {
                    header["Accept"] = Request.ContentType.JSON.value
                    contentType = Request.ContentType.TEXT_PLAIN

                    body = jsonBody.toString().toByteArray()
                }
            }
        }

        return super.toCoreRequest()
    }

    /**
     * Does nothing here; each subclass calls it first and then builds its own response object.
     */
    override fun toResponse(coreResponse: Response) {

    }

    open class SocialApiResponse(coreResponse: Response): ProtocolResponse(coreResponse) {
        var errorCode = -1
        var errorMsg = ""

        init {
            try {
                if (coreResponse.isSuccess) {
                    // getInt throws when error_code is missing or not a number, and the catch
                    // turns that into -1 with the exception text. A failed transport leaves -1 and
                    // an empty message.
                    errorCode = contentJSONObject.getInt("error_code")
                    errorMsg = contentJSONObject.optString("error_msg")
                }

            } catch (e : Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                errorCode = -1
                errorMsg = "[Exception] $e"
            }
        }

        override val isSuccess: Boolean get() {
            return errorCode == 0
        }
    }
}
