/*
 * Converts bytes and text between Base64, hex and URL encoding. Most helpers catch exceptions, log
 * a warning through Logger.coreLog and return null instead of throwing. The @JvmName functions
 * expose the extension forms as ordinary calls under distinct JVM names.
 */
package com.prilerex.hivecore

import android.util.Base64
import java.net.URLDecoder
import java.net.URLEncoder

object StringUtil {
    /**
     * The NO_WRAP default leaves out line breaks in the output.
     */
    fun ByteArray.toBase64Encode(base64Flag: Int = Base64.NO_WRAP): ByteArray? {
        return try {
            Base64.encode(this, base64Flag)
        } catch (e: Exception) {
            Logger.coreLog("[StringUtil] toBase64Encode() e: ${e.message}", Logger.LogType.Warning)
            null
        }
    }

    fun ByteArray.toBase64Decode(base64Flag: Int = Base64.NO_WRAP): ByteArray? {
        return try {
            // Malformed Base64 makes decode throw, which yields null here.
            Base64.decode(this, base64Flag)
        } catch (e: Exception) {
            Logger.coreLog("[StringUtil] toBase64Decode() e: ${e.message}", Logger.LogType.Warning)
            null
        }
    }

    fun ByteArray.toHexString(): String? {
        // Each byte becomes two lowercase hex digits, read as unsigned: bytes 0x0A and -1 give
        // "0aff". The result is never null.
        return this.joinToString("") { "%02x".format(it) }
    }

    fun String.toHexByteArray(): ByteArray? {
        return try {
            // Pairs are parsed as base 16: "ff" gives 255, which toByte turns into -1. An odd
            // length leaves a one-digit last chunk, so "abc" gives 0xab, 0x0c. Non-hex text throws
            // and yields null, and "" gives an empty array.
            this.chunked(2).map { it.uppercase().toInt(16).toByte() }.toByteArray()
        } catch (e: Exception) {
            Logger.coreLog("[StringUtil] toHexByteArray() e: ${e.message}", Logger.LogType.Warning)
            null
        }
    }

    // Plain forms of the extensions above, as callers write StringUtil.toHexString(bytes)
    @JvmName("toBase64EncodeOf") fun toBase64Encode(bytes: ByteArray, base64Flag: Int = Base64.NO_WRAP) = bytes.toBase64Encode(base64Flag)
    @JvmName("toBase64DecodeOf") fun toBase64Decode(bytes: ByteArray, base64Flag: Int = Base64.NO_WRAP) = bytes.toBase64Decode(base64Flag)
    @JvmName("toHexStringOf") fun toHexString(bytes: ByteArray): String = bytes.toHexString().orEmpty()
    @JvmName("toHexByteArrayOf") fun toHexByteArray(text: String) = text.toHexByteArray()

    fun urlEncode(value: String?): String? {
        return try {
            // A null value makes the encoder throw, so the result is null rather than an
            // exception.
            URLEncoder.encode(value, Charsets.UTF_8.name())
        } catch (e: Exception) {
            Logger.coreLog("[StringUtil] urlEncode() e: ${e.message}", Logger.LogType.Warning)
            null
        }
    }

    fun urlDecode(value: String?): String? {
        return try {
            // "+" decodes to a space; a bad escape such as "%zz" throws and yields null.
            URLDecoder.decode(value, Charsets.UTF_8.name())
        } catch (e: Exception) {
            Logger.coreLog("[StringUtil] urlDecode() e: ${e.message}", Logger.LogType.Warning)
            null
        }
    }

    fun isEmptyString(value: String?): Boolean {
        // Whitespace-only text counts as empty, so "  " gives true.
        return (value == null || value.isBlank())
    }
}
