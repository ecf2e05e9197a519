package com.galvivo.base

import android.util.Base64
import com.prilerex.hivecore.Crypto.CryptoType
import com.prilerex.hivecore.Crypto.HashType
import com.prilerex.hivecore.StringUtil.toHexString

/**
 * Hex digests and AES text ciphers for the SDK's own files, over hivecore's Crypto and its
 * HashType. The AES key is the first 16 characters of the hex digest of the key string, and the
 * cipher text is Base64 (the contract written down in hivecore's Crypto).
 */
object Crypto {
    /**
     * A null from the hivecore hash becomes an empty string, so callers always get a String.
     */
    @JvmStatic
    fun createHash(hashType: HashType, data: ByteArray): String =
        com.prilerex.hivecore.Crypto.hash(hashType, data)?.toHexString() ?: ""

    /**
     * Hex digits are ASCII, so 16 characters give 16 bytes, the 128-bit key AES128 takes.
     * substring throws when the digest has fewer than 16 characters.
     */
    private fun aesKey(hashType: HashType, key: String): ByteArray =
        createHash(hashType, key.toByteArray(Charsets.UTF_8)).substring(0, 16).toByteArray(Charsets.UTF_8)

    /** The cipher bytes as Base64 written with base64Flags; null when enciphering fails. */
    @JvmStatic
    fun encryptAES(hashType: HashType, key: String, data: ByteArray, base64Flags: Int): ByteArray? =
        com.prilerex.hivecore.Crypto.encrypt(CryptoType.AES128, aesKey(hashType, key), data)?.let { Base64.encode(it, base64Flags) }

    /** Throws when enciphering fails. */
    @JvmStatic
    fun encryptAES(hashType: HashType, key: String, text: String): String =
        encryptAES(hashType, key, text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)?.toString(Charsets.UTF_8)
            ?: throw IllegalStateException("[Crypto] encryptAES failed")

    /** Throws when the text is no cipher text of this key. */
    @JvmStatic
    fun decryptAES(hashType: HashType, key: String, text: String): String =
        com.prilerex.hivecore.Crypto.decrypt(CryptoType.AES128, aesKey(hashType, key), Base64.decode(text, Base64.DEFAULT))
            ?.toString(Charsets.UTF_8) ?: throw IllegalStateException("[Crypto] decryptAES failed")
}
