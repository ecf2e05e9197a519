/*
 * Signs and encrypts each outgoing JSON body, and decrypts and checks each reply, for the auth
 * requests built on it. On send, the plaintext body is hashed into a SIGNATURE header, then
 * AES-128 encrypted with a key derived from the TIMESTAMP header, then Base64 encoded.
 * AuthV4Response reverses these steps using the reply's own headers, then reads result_code and
 * result_msg.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.HiveKeys.KEY_hive_theme
import com.prilerex.hivecore.Logger.LogType
import com.prilerex.hivecore.Logger.protocolLog
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.Result
import com.prilerex.hivecore.StringUtil.toBase64Decode
import com.prilerex.hivecore.StringUtil.toBase64Encode
import com.prilerex.hivecore.StringUtil.toHexString
import com.prilerex.hivecore.putCI
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse
import com.galvivo.ui.Configuration
import java.util.Locale

open class AuthV4 : ProtocolRequest()
{
    /**
     * Subclasses fill jsonBody and set coreRequest.url before calling this; it adds the theme
     * field and rewrites the body in place.
     */
    override fun toCoreRequest(): Request
    {
        jsonBody.putCI()
        jsonBody.put(KEY_hive_theme, Configuration.hiveTheme.lowerCaseValue)

        coreRequest.body = jsonBody.toString().toByteArray(Charsets.UTF_8)

        // header
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        coreRequest.header["TIMESTAMP"] = timestamp
        // The signature is the hex SHA-256 of the plaintext body, taken before encryption replaces
        // it; if hashing returns null, no header is set.
        Crypto.sha256(coreRequest.body)?.toHexString()?.run { coreRequest.header["SIGNATURE"] = this }
        // The key below is the first 16 characters of the timestamp's hex digest. As UTF-8 these
        // make exactly 16 bytes, the AES-128 key size.
        coreRequest.header["ISCRYPT"] = "1"

        // AES key: first 16 hex chars of the timestamp's SHA-256
        val aes128: ByteArray? = Crypto
                .sha256(timestamp.toByteArray(Charsets.UTF_8))?.toHexString()
                ?.substring(0, 16)?.toByteArray(Charsets.UTF_8)
        // 加密 + 64encode
        Crypto.encrypt(Crypto.CryptoType.AES128, aes128, coreRequest.body)?.toBase64Encode()
                ?.run { coreRequest.body = this }

        return super.toCoreRequest()
    }

    /**
     * Does nothing; subclasses call it and then build their own response type.
     */
    override fun toResponse(coreResponse: Response) {}

    open class AuthV4Response(coreResponse: Response) : ProtocolResponse(coreResponse)
    {
        /**
         * Stays -1 unless a decrypted, verified body supplies result_code; a thrown exception also
         * resets it to -1.
         */
        var resultCode = -1
        var resultMsg = ""

        /**
         * Only codes 0 and 2300 count as success.
         */
        override val isSuccess: Boolean
            get() = (resultCode == 0 || resultCode == 2300)


        var blockTitle = ""
        var blockMsg = ""
        var blockHtmlMsg = ""
        var blockUrl = ""
        var blockAction = 2
        var remainingTime = -1
        var remainingTimeMsg = ""

        var blockButton = ""
        var blockCustomerButton = ""
        var blockCustomerLink = ""

        private var isSetBlacklistData = false
        /**
         * Parses the block fields from "data" once; later calls return true without parsing again.
         * Returns false when "data" is missing or JSON null.
         */
        fun setBlacklistData(): Boolean
        {
            if (isSetBlacklistData) return true
            if (contentJSONObject.isNull("data"))
            {
                isSetBlacklistData = false
                return false
            }

            try
            {
                contentJSONObject.getJSONObject("data").let {
                    blockTitle = it.optString("block_category_title")
                    blockMsg = it.optString("block_msg")
                    blockHtmlMsg = it.optString("block_html_msg")
                    blockUrl = it.optString("block_category_url")
                    blockAction = it.optInt("block_category_action", 2)
                    remainingTime = it.optInt("remaining_time",-1)
                    remainingTimeMsg = it.optString("remaining_time_msg","")

                    blockButton = it.optString("block_button")
                    blockCustomerButton = it.optString("customerButton")
                    blockCustomerLink = it.optString("customerLink")

                    // A blank label falls back to the platform OK string, upper-cased with
                    // Locale.US so the result does not depend on the device locale, or to "OK" if
                    // that string is blank.
                    if (blockButton.isBlank()) blockButton = HiveCoreInitProvider.initContext.resources.getString(android.R.string.ok).run { if (isBlank()) "OK" else toUpperCase(Locale.US) }
                    if (blockMsg.isBlank())
                    {
                        blockMsg = it.optString("block_msg")
                        blockMsg = blockMsg.replace("\n", "<br>")
                    }

                    isSetBlacklistData = true
                    return true
                }
            } catch (e: Exception)
            {
                protocolLog("invaild blacklist data: $e", LogType.Warning)
                isSetBlacklistData = false
                return true
            }
        }

        init
        {
            try
            {
                if (coreResponse.isSuccess)
                {
                    // http response header
                    val header_timestamp = coreResponse.header["TIMESTAMP"] as String?
                    val header_signature = coreResponse.header["SIGNATURE"] as String?

                    // http response body
                    // base64 decode -> aes decode
                    val aes128: ByteArray? = Crypto.sha256(header_timestamp?.toByteArray(Charsets.UTF_8))?.toHexString()
                            ?.substring(0, 16)?.toByteArray(Charsets.UTF_8)
                    // The key is rebuilt from the reply's TIMESTAMP header in the same way as the
                    // request key, and the body is Base64-decoded before decryption.
                    val decryptedBody = Crypto.decrypt(Crypto.CryptoType.AES128, aes128,
                            content?.run { toBase64Decode() })

                    // A missing SIGNATURE header, a failed decryption or a hash mismatch all end
                    // here, so only verified plaintext reaches contentString.
                    if (decryptedBody == null || header_signature != Crypto.sha256(decryptedBody)?.toHexString())
                    {
                        contentString = ""
                        result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                    } else contentString = String(decryptedBody, Charsets.UTF_8)

                    // After the failure branch, result is DecryptionFailed, so result_code is not
                    // read and resultCode stays -1.
                    if(result.isSuccess)
                    {
                        // http response body
                        resultCode = contentJSONObject.getInt("result_code")
                        resultMsg = contentJSONObject.optString("result_msg")
                    }
                }
            } catch (e: Exception)
            {
                protocolLog(e.toString(), LogType.Warning)
                resultCode = -1
                resultMsg = "[Exception] $e"
            }
        }
    }
}
