package com.galvivo.ui.cache

import android.util.LruCache
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Keeps the images the SDK's web views load in memory, so a page shown again, or another web view
 * showing the same image, does not fetch it again. HiveWebViewClient asks it for each image.
 */
object HiveResourceLoader {
    /**
     * sizeOf counts image bytes, so the cache holds about 8 MiB and evicts the least recently used
     * images.
     */
    private const val MAX_BYTES = 8 * 1024 * 1024
    private const val EXPIRE_MILLIS = 10 * 60 * 1000L
    private const val DELAY_SECONDS = 3L

    private class Entry(val bytes: ByteArray, val time: Long)

    private val cache = object : LruCache<String, Entry>(MAX_BYTES) {
        override fun sizeOf(key: String, value: Entry): Int = value.bytes.size
    }
    /**
     * A single thread runs the sweeps one at a time.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()

    /**
     * Expired entries are refetched on access; the sweep in delayed() only frees their memory.
     */
    private fun isExpired(entry: Entry) = System.currentTimeMillis() - entry.time > EXPIRE_MILLIS

    /**
     * Drops the expired images a few seconds later, so the page that is starting loads first.
     */
    fun delayed() {
        executor.schedule({
            // Iterates a copy, so removing entries does not disturb the loop.
            for ((url, entry) in cache.snapshot()) {
                if (isExpired(entry)) cache.remove(url)
            }
        }, DELAY_SECONDS, TimeUnit.SECONDS)
    }

    /**
     * The image at url, from the cache or fetched now on the calling thread; null when it is not
     * http(s) or cannot be fetched, and the web view then loads it itself.
     */
    fun loadResourceImmediately(url: String): ByteArray? {
        if (!url.startsWith("http://") && !url.startsWith("https://")) return null
        cache.get(url)?.let { if (!isExpired(it)) return it.bytes }

        val response = Network.sync(Request(url, Request.MethodType.GET))
        val bytes = response.content ?: return null
        // Failed responses are not cached, so the next request tries again.
        if (!response.result.isSuccess) return null
        cache.put(url, Entry(bytes, System.currentTimeMillis()))
        return bytes
    }
}
