/*
 * Wraps the WebView cookie store so that cookies can be read, written and expired by domain, and
 * installs a java.net CookieHandler that sends HTTP connection cookies through the same store.
 * Reads parse the store's "name=value; name2=value2" string by splitting on ";" and then on "=".
 * Every write ends in syncCookie so that changes are persisted. Below Lollipop, startSync must run
 * before stopSync or any write, because those calls fetch the CookieSyncManager instance that
 * startSync creates.
 */
package com.prilerex.hivecore

import android.webkit.CookieSyncManager
import java.io.UnsupportedEncodingException
import java.net.CookieHandler
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

object CookieManager {

    /**
     * Besides starting the legacy sync, this makes HttpClientCookieHandler the process-wide
     * default, so java.net connections opened afterwards share cookies with the WebView.
     */
    fun startSync() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(HiveCoreInitProvider.initContext).startSync()
        }
        // The handler is replaced only when it is not already the default, so calling this
        // repeatedly does no extra work.
        if (CookieHandler.getDefault() == null || CookieHandler.getDefault() !== HttpClientCookieHandler) {
            CookieHandler.setDefault(HttpClientCookieHandler)
        }
    }

    fun stopSync() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().stopSync()
        }
    }

    /**
     * Returns decoded name-to-value pairs. For example, "a=1; b=x%20y" yields {a=1, b=x y}. A pair
     * such as "c=" or "c" is skipped, because dropLastWhile leaves a single element. Only the text
     * between the first and second "=" is kept. A repeated name keeps its last value.
     */
    fun getCookie(domain: String): MutableMap<String, String> {
        val cookies = mutableMapOf<String, String>()

        val cookieString = android.webkit.CookieManager.getInstance().getCookie(domain) ?: return cookies

        val cookiePairs = cookieString.split(";").dropLastWhile { it.isEmpty() }
        for (index in cookiePairs.indices) {
            val cookie = cookiePairs[index]
            val values = cookie.split("=").dropLastWhile { it.isEmpty() }
            if (values.size > 1) {
                try {
                    val key = URLDecoder.decode(values[0], "UTF-8")
                    val value = URLDecoder.decode(values[1], "UTF-8")
                    // Pairs after the first start with the space left over from the "; "
                    // separator, so one leading space is dropped from the key.
                    cookies[if (key.startsWith(" ")) key.substring(1) else key] = value
                } catch (e: Exception) {
                    // A decode failure is logged, and only that pair is skipped.
                    Logger.coreLog("[CookieManager] getCookie() e: ${e.message}", Logger.LogType.Warning)
                }
            }
        }
        return cookies
    }

    /**
     * Collects the decoded value of every pair whose trimmed name matches the key, ignoring case,
     * so a name stored under several paths can give more than one value.
     */
    fun getCookie(domain: String, key: String): MutableList<String> {
        val cookies = mutableListOf<String>()

        val cookieString = android.webkit.CookieManager.getInstance().getCookie(domain) ?: return cookies

        val cookiePairs = cookieString.split(";").dropLastWhile { it.isEmpty() }
        for (index in cookiePairs.indices) {
            val cookie = cookiePairs[index]
            val values = cookie.split("=").dropLastWhile { it.isEmpty() }
            if (values.size > 1 && key.equals(values[0].trim(), ignoreCase = true)) {
                val value = values[1]
                try {
                    val value2 = URLDecoder.decode(value, "UTF-8")
                    cookies.add(value2)
                } catch (e: Exception) {
                    Logger.coreLog("[CookieManager] getCookie() e: ${e.message}", Logger.LogType.Warning)
                }
            }
        }
        return cookies
    }

    /**
     * Only the value is URL-encoded. For example, key "id", value "a b" and domain "example.com"
     * give "id=a+b; path=/; domain=example.com". URLDecoder turns the "+" back into a space in
     * getCookie.
     */
    fun setCookie(domain: String, key: String, value: String) {
        val cookieManager = android.webkit.CookieManager.getInstance()

        cookieManager.setAcceptCookie(true)

        try {
            var data = URLEncoder.encode(value, "UTF-8")
            data = String.format("%s=%s; path=/; domain=%s", key, data, domain)
            cookieManager.setCookie(domain, data)
        } catch (e: Exception) {
            Logger.coreLog("[CookieManager] setCookie() e: ${e.message}", Logger.LogType.Warning)
        }

        syncCookie()
    }

    /**
     * Each entry is written as its own Set-Cookie string, so a failure on one entry is logged and
     * the remaining entries are still stored.
     */
    fun setCookie(domain: String, mapCookie: MutableMap<String, String>) {
        val cookieManager = android.webkit.CookieManager.getInstance()

        cookieManager.setAcceptCookie(true)

        for (entry in mapCookie) {
            val key = entry.key
            val value = entry.value ?: ""
            try {
                val data = URLEncoder.encode(value, "UTF-8")
                val cookie = String.format("%s=%s; path=/; domain=%s;", key, data, domain)
                cookieManager.setCookie(domain, cookie)
            } catch (e: Exception) {
                Logger.coreLog("[CookieManager] setCookie() e: ${e.message}", Logger.LogType.Warning)
            }
        }

        syncCookie()
    }

    /**
     * Every pair whose name matches the key, ignoring case, is expired. For key "id", the string
     * written is "id=;expires=Sat, 1 Jan 2000 00:00:01 UTC;".
     */
    fun removeCookie(domain: String, key: String) {
        val cookieManager = android.webkit.CookieManager.getInstance()

        cookieManager.setAcceptCookie(true)

        val cookieString = cookieManager.getCookie(domain) ?: return

        val cookiePairs = cookieString.split(";").dropLastWhile { it.isEmpty() }
        for (index in cookiePairs.indices) {
            val cookie = cookiePairs[index]
            val values = cookie.split("=").dropLastWhile { it.isEmpty() }
            if (values.isNotEmpty() && key.equals(values[0].trim(), ignoreCase = true)) {
                // Removal is done by overwriting the cookie with an expiry date in the past
                var data = values[0].trim { it <= ' ' }
                // An empty value with an expiry in the past makes the store drop the cookie; it is
                // written both host-only and with the path and domain that setCookie uses.
                data += "=;expires=Sat, 1 Jan 2000 00:00:01 UTC;"
                cookieManager.setCookie(domain, data)
                cookieManager.setCookie(domain, "$data path=/; domain=$domain")
            }
        }

        syncCookie()
    }

    /**
     * Expires every cookie the store returns for the domain, using the same two writes as the
     * single-key removal.
     */
    fun removeCookie(domain: String) {
        val cookieManager = android.webkit.CookieManager.getInstance()

        cookieManager.setAcceptCookie(true)

        val cookieString = cookieManager.getCookie(domain) ?: return

        val cookiePairs = cookieString.split(";").dropLastWhile { it.isEmpty() }
        for (index in cookiePairs.indices) {
            val cookie = cookiePairs[index]
            val values = cookie.split("=").dropLastWhile { it.isEmpty() }
            if (values.isNotEmpty()) {
                var data = values[0].trim { it <= ' ' }
                data += "=;expires=Sat, 1 Jan 2000 00:00:01 UTC;"
                cookieManager.setCookie(domain, data)
                cookieManager.setCookie(domain, "$data path=/; domain=$domain")
            }
        }

        syncCookie()
    }

    /**
     * Below Lollipop, expired cookies are purged and the CookieSyncManager created by startSync is
     * synced. On later versions, flush writes the store to persistent storage.
     */
    private fun syncCookie() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            android.webkit.CookieManager.getInstance().removeExpiredCookie()
            CookieSyncManager.getInstance().sync()
        } else {
            android.webkit.CookieManager.getInstance().flush()
        }
    }

    // Shares cookies between java.net HTTP connections and the WebView cookie store
    private val HttpClientCookieHandler =
        object : CookieHandler() {
            // The WebView manager instance is taken once, when the CookieManager object is
            // initialised.
            val webViewCookieManager = android.webkit.CookieManager.getInstance()

            // Every Set-Cookie or Set-Cookie2 header line from a response is stored unchanged
            // under the request URI string. All other headers are ignored.
            override fun put(uri: URI?, responseHeaders: MutableMap<String, MutableList<String>>?) {
                if (responseHeaders == null) return

                for (fieldName in responseHeaders.keys) {
                    if (fieldName.equals("Set-Cookie", ignoreCase = true)
                        || fieldName.equals("Set-Cookie2", ignoreCase = true)
                    ) {
                        val cookies = responseHeaders[fieldName] ?: continue

                        for (cookie in cookies) {
                            webViewCookieManager.setCookie(uri.toString(), cookie)
                        }
                    }
                }
            }

            override fun get(
                uri: URI?,
                requestHeaders: MutableMap<String, MutableList<String>>?
            ): MutableMap<String, MutableList<String>> {
                // The incoming request headers are not consulted. The result always holds one
                // "Cookie" entry, which is an empty string when the store has no cookies for the
                // URI.
                val cookie: String = webViewCookieManager.getCookie(uri?.toString()) ?: ""

                return mutableMapOf<String, MutableList<String>>()
                    .also { it["Cookie"] = listOf(cookie).toMutableList() }
            }
        }
}
