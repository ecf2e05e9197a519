package com.galvivo.iapv4.wechat

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Signing helpers for WeChat Pay requests.
 */
object WXPayUtil {
    private const val SYMBOLS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
    private val random = SecureRandom()

    /** 32 random letters and digits. */
    fun generateNonceStr(): String = String(CharArray(32) { SYMBOLS[random.nextInt(SYMBOLS.length)] })

    /** Seconds since the epoch. */
    fun getCurrentTimestamp(): Long = System.currentTimeMillis() / 1000

    /**
     * Joins the non-blank parameters other than the sign itself in key order as k=v&..., appends
     * key=<key>, and hashes that with the sign type; the digest is upper-case hex.
     */
    fun generateSignature(data: Map<String, String?>, key: String, signType: WXPayConstants.SignType): String {
        // toSortedMap orders keys by string order and values are trimmed, so {b=" 2", a=1, c=""}
        // with key K gives "a=1&b=2&key=K".
        val text = data.toSortedMap()
            .filter { (k, v) -> k != WXPayConstants.FIELD_SIGN && !v.isNullOrBlank() }
            .map { (k, v) -> "$k=${v!!.trim()}" }
            .plus("key=$key")
            .joinToString("&")
        val digest = when (signType) {
            WXPayConstants.SignType.MD5 -> MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            WXPayConstants.SignType.HMACSHA256 -> Mac.getInstance("HmacSHA256").run {
                // For HMAC-SHA256 the key is both appended to the text and used as the MAC key.
                init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
                doFinal(text.toByteArray(Charsets.UTF_8))
            }
        }
        // %02X gives two upper-case digits per byte: 16 MD5 bytes become 32 characters and 32 HMAC
        // bytes become 64.
        return digest.joinToString("") { "%02X".format(it) }
    }
}
