/*
 * Serialises jsonBody into an AES-encrypted body whose key and checksum travel in headers, and
 * reverses this on the reply. Subclasses set the URL before calling toCoreRequest, and build their
 * typed response in toResponse from ActiveUserResponse. That class decrypts using the reply's
 * timestamp header, checks the MD5 against REQ-AUTHKEY, and reads errno and error.
 */
package com.prilerex.hiveprotocol.activeuser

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

open class ActiveUser: ProtocolRequest() {
    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()
        // Whole seconds as decimal text, e.g. 1234567 ms gives "1234"; the same string feeds both
        // the header and the key.
        val timestamp = (System.currentTimeMillis() / 1000L).toString()
        coreRequest.header["REQ-TIMESTAMP"] = timestamp
        // The checksum is taken before encryption, so it covers the plain JSON; the response side
        // compares it with the decrypted bytes.
        Crypto.md5(coreRequest.body)?.toHexString()?.let { coreRequest.header["REQ-AUTHKEY"] = it }

        // The body is AES-encrypted with a key taken from the MD5 of the timestamp.
        val keyString = Crypto.md5(timestamp.toByteArray())?.toHexString()
        // MD5 hex is 32 characters, and its first 16 ASCII characters form the 16-byte AES128 key.
        // If encryption yields null, the body stays plain.
        Crypto.encrypt(Crypto.CryptoType.AES128,
            keyString?.substring(0, 16)?.toByteArray(), coreRequest.body)?.toBase64Encode()?.let { coreRequest.body = it }
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // The typed response is built by the subclasses.
    }


    // ActiveUserResponse
    open class ActiveUserResponse(coreResponse: Response): ProtocolResponse(coreResponse) {
        /**
         * Stays -1 unless the reply decrypts, passes the checksum and carries an errno, so
         * isSuccess is false on any failure.
         */
        var errno: Int = -1
        var error: String = ""

        init{
            try {
                if(coreResponse.isSuccess) {
                    val timestamp = coreResponse.header["REQ-TIMESTAMP"]
                    val key = coreResponse.header["REQ-AUTHKEY"]
                    val keyString =
                        Crypto.md5(timestamp?.toByteArray())?.toHexString()?.substring(0, 16)?.toByteArray()
                    val d = Crypto.decrypt(Crypto.CryptoType.AES128,
                        keyString, content?.toBase64Decode())

                    if(d != null && key == Crypto.md5(d)?.toHexString()) {
                        contentString = String(d)

                    } else {
                        contentString = ""
                        result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                    }

                    // A failed decryption sets result, so errno keeps -1; a missing errno key
                    // throws into the catch below.
                    if(result.isSuccess) {
                        errno = contentJSONObject.getInt("errno")
                        error = contentJSONObject.optString("error")
                    }
                }
            } catch(e: Exception) {
                Logger.protocolLog("$e", Logger.LogType.Warning)
                errno = -1
                error = "[Exception] $e"
            }
        }

        override val isSuccess: Boolean get() {
            return errno >= 0
        }
    }
}
