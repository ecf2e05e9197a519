package com.prilerex.hivecore

import android.util.Base64
import com.prilerex.hivecore.StringUtil.toHexString
import java.security.KeyPairGenerator
import java.util.zip.GZIPInputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HiveCoreTest {

    @Test
    fun cryptoHashesAndCiphersRoundTrip() {
        // This is the known MD5 of "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Crypto.md5("abc".toByteArray())?.toHexString())
        // A 16-byte key, as AES-128 needs.
        val key = "0123456789abcdef".toByteArray()
        val sealed = Crypto.encrypt(Crypto.CryptoType.AES128, key, "hello".toByteArray())
        assertNotEquals("hello", String(sealed!!))
        assertEquals("hello", String(Crypto.decrypt(Crypto.CryptoType.AES128, key, sealed)!!))
        // a wrong key does not open it
        assertNotEquals("hello", Crypto.decrypt(Crypto.CryptoType.AES128, "fedcba9876543210".toByteArray(), sealed)?.let { String(it) })

        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        // 300 bytes is more than one 1024-bit PKCS#1 block holds (117 bytes), so the round trip
        // covers data longer than a block.
        val long = "x".repeat(300).toByteArray()
        val rsa = Crypto.encrypt(Crypto.CryptoType.RSA, Base64.encode(pair.public.encoded, Base64.NO_WRAP), long,
            Crypto.BlockType.ECB, Crypto.PaddingType.PKCS1Padding)
        assertArrayEquals(long, Crypto.decrypt(Crypto.CryptoType.RSA, Base64.encode(pair.private.encoded, Base64.NO_WRAP), rsa,
            Crypto.BlockType.ECB, Crypto.PaddingType.PKCS1Padding))

        assertEquals("text", GZIPInputStream(Crypto.gzip("text").inputStream()).readBytes().let { String(it) })
    }

    @Test
    fun wrapGivesResourcesInTheGameLanguage() {
        val base = RuntimeEnvironment.getApplication()
        assertEquals("ko", HiveContext.wrap(base, "ko").resources.configuration.locales[0].language)
        // The locale updates below start from this context; no provider is set up in this test.
        HiveCoreInitProvider.initContext = base
        HiveContext.updateLocale("ja")
        assertEquals("ja", HiveContext.resourceContext.resources.configuration.locales[0].language)
        // A second update checks that a later language replaces the first.
        HiveContext.updateLocale("de")
        assertEquals("de", HiveContext.resourceContext.resources.configuration.locales[0].language)
    }
}
