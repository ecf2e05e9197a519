package com.prilerex.hivecore

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.interfaces.RSAKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Hashes, ciphers and gzip for the protocol layer. Every function returns null instead of throwing
 * when its input is null or the operation fails.
 *
 * Contract shared with the back-end stand-in:
 * - AES ([CryptoType.AES128], [CryptoType.AES256]): where a caller gives no block or padding, the
 *   transformation is "AES/ECB/PKCS5Padding" and the key bytes are used as given (16 bytes give
 *   AES-128, 32 bytes AES-256); nothing is derived from them here.
 * - RSA: the key is the text of a public key (encrypt) or private key (decrypt), Base64 of its
 *   X.509 / PKCS#8 form, PEM armour allowed; default transformation "RSA/ECB/PKCS1Padding", data
 *   longer than one block is enciphered block by block and the blocks joined; BlockType.None
 *   is the same single-block mode as ECB.
 * - encryptAES(hashType, key, text) / decryptAES(hashType, key, text) (galvivo.base.Crypto): the
 *   AES key is the first 16 bytes of the lower-case hex of [hash] of the key string (UTF-8), the
 *   cipher is as above, and the text form of the cipher bytes is Base64.
 */
object Crypto {

    enum class HashType(val algorithm: String) {
        MD5("MD5"),
        SHA1("SHA-1"),
        SHA256("SHA-256")
    }

    enum class CryptoType(val algorithm: String) {
        AES128("AES"),
        AES256("AES"),
        RSA("RSA")
    }

    enum class BlockType(val value: String) {
        None("NONE"),
        ECB("ECB")
    }

    enum class PaddingType(val value: String) {
        PKCS1Padding("PKCS1Padding"),
        PKCS5Padding("PKCS5Padding")
    }

    /**
     * Null input gives null; an unknown algorithm is logged and also gives null.
     */
    fun hash(type: HashType, data: ByteArray?): ByteArray? {
        data ?: return null
        return try {
            MessageDigest.getInstance(type.algorithm).digest(data)
        } catch (e: Exception) {
            Logger.coreLog("[Crypto] hash($type) e: ${e.message}", Logger.LogType.Warning)
            null
        }
    }

    fun md5(data: ByteArray?): ByteArray? = hash(HashType.MD5, data)

    fun sha1(data: ByteArray?): ByteArray? = hash(HashType.SHA1, data)

    fun sha256(data: ByteArray?): ByteArray? = hash(HashType.SHA256, data)

    fun encrypt(type: CryptoType, key: ByteArray?, data: ByteArray?,
                blockType: BlockType = BlockType.ECB, paddingType: PaddingType? = null): ByteArray? =
        cipher(Cipher.ENCRYPT_MODE, type, key, data, blockType, paddingType)

    fun decrypt(type: CryptoType, key: ByteArray?, data: ByteArray?,
                blockType: BlockType = BlockType.ECB, paddingType: PaddingType? = null): ByteArray? =
        cipher(Cipher.DECRYPT_MODE, type, key, data, blockType, paddingType)

    private fun cipher(mode: Int, type: CryptoType, key: ByteArray?, data: ByteArray?,
                       blockType: BlockType, paddingType: PaddingType?): ByteArray? {
        if (key == null || data == null) return null
        return try {
            // Default padding follows the algorithm: PKCS1 for RSA, PKCS5 for AES.
            val padding = paddingType ?: if (type == CryptoType.RSA) PaddingType.PKCS1Padding else PaddingType.PKCS5Padding
            // For RSA "NONE" and "ECB" name the same single-block mode; only Android knows "NONE".
            val block = if (type == CryptoType.RSA) BlockType.ECB else blockType
            val cipher = Cipher.getInstance("${type.algorithm}/${block.value}/${padding.value}")
            if (type != CryptoType.RSA) {
                // The key bytes are used as given; a length other than 16, 24 or 32 makes init
                // throw, and the call returns null.
                cipher.init(mode, SecretKeySpec(key, type.algorithm))
                return cipher.doFinal(data)
            }
            // The key is text: PEM header lines and whitespace are removed before Base64 decoding.
            val der = Base64.decode(String(key).replace(Regex("-----[A-Z ]+-----|\\s"), ""), Base64.DEFAULT)
            val keyFactory = KeyFactory.getInstance(type.algorithm)
            val rsaKey = if (mode == Cipher.ENCRYPT_MODE) keyFactory.generatePublic(X509EncodedKeySpec(der))
                         else keyFactory.generatePrivate(PKCS8EncodedKeySpec(der))
            cipher.init(mode, rsaKey)
            // A cipher block is the modulus size; PKCS#1 v1.5 takes at most 11 bytes less of plain text.
            val keySize = ((rsaKey as RSAKey).modulus.bitLength() + 7) / 8
            val blockSize = if (mode == Cipher.ENCRYPT_MODE) keySize - 11 else keySize
            ByteArrayOutputStream().use { out ->
                for (offset in data.indices step blockSize) {
                    out.write(cipher.doFinal(data, offset, minOf(blockSize, data.size - offset)))
                }
                out.toByteArray()
            }
        } catch (e: Exception) {
            Logger.coreLog("[Crypto] cipher($mode, $type) e: ${e.message}", Logger.LogType.Warning)
            null
        }
    }

    /**
     * Unlike the others, this has no catch and takes no null; an exception reaches the caller.
     */
    fun gzip(text: String): ByteArray {
        return ByteArrayOutputStream().use { out ->
            GZIPOutputStream(out).use { it.write(text.toByteArray(Charsets.UTF_8)) }
            out.toByteArray()
        }
    }
}
