/*
 * Wraps WebView so every page load and POST passes a domain whitelist check and carries the
 * current theme value. Each constructor applies the same settings and initial scale. loadUrl and
 * postUrl read requestOptions on every call. When checkWhiteListDomain is set and the URL fails
 * isWhitelistDomain, blacklistDomain turns JavaScript off and detaches each interface recorded by
 * addJavascriptInterface, but the request is still sent. loadUrlCI and postUrlCI build a body with
 * putCI and pass it to postUrl, or to loadUrl when no body results.
 */
package com.galvivo.ui

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.webkit.WebSettings
import android.webkit.WebView
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.putCI
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

open class HiveWebView : WebView {
    /**
     * Both flags default to true and are read at the start of each request, so changing them
     * affects only later loads.
     */
    inner class RequestOptions(
        var checkWhiteListDomain: Boolean = true,
        var supportHiveTheme: Boolean = true
    )
    var requestOptions = RequestOptions()

    /**
     * All three constructors repeat the same settings; textZoom 100 keeps page text from following
     * the system font scale, so a change here must be copied to the other two.
     */
    constructor(context: Context) : super(context) {
        settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.domStorageEnabled = true
        settings.defaultTextEncodingName = Charsets.UTF_8.name()
        settings.textZoom = 100
        setInitialScaleWhenDifferentDensity()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.domStorageEnabled = true
        settings.defaultTextEncodingName = Charsets.UTF_8.name()
        settings.textZoom = 100
        setInitialScaleWhenDifferentDensity()
    }

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.domStorageEnabled = true
        settings.defaultTextEncodingName = Charsets.UTF_8.name()
        settings.textZoom = 100
        setInitialScaleWhenDifferentDensity()
    }

    private fun setInitialScaleWhenDifferentDensity() {
        try {
            val density = context.resources.displayMetrics.density
            val densityDpi = context.resources.displayMetrics.densityDpi
            // The page's initial scale is forced only when the display density and the view's
            // current scale differ by more than a small tolerance. For densityDpi 480 the value is
            // 480 / 160 * 100 = 300 percent; the float division keeps fractional densities such as
            // 1.5 from being truncated.
            if (abs(density - scale) > 0.0001f) {
                setInitialScale((densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat() * 100).toInt())
            }
        } catch (t: Throwable) {
            Logger.w("[HiveWebView] Failed setWebViewScale.\nmessage: ${t.message}")
        }
    }

    override fun postUrl(url: String, postData: ByteArray) {
        Logger.d("[HiveWebView - POST] url=$url\ndata=${String(postData)}")
        // A failed check only strips JavaScript access; the POST below is still sent to the same
        // URL.
        if (requestOptions.checkWhiteListDomain) {
            if (!isWhitelistDomain(url)) {
                blacklistDomain()
            }
        }
        var postData_ = postData
        if (requestOptions.supportHiveTheme) {
            try {
                // Only a body that parses as a JSON object gets the theme key added; form-encoded
                // or other bodies throw here and are sent unchanged.
                val postJson = JSONObject(String(postData))
                postJson.put(
                    HiveKeys.KEY_hive_theme.value,
                    Configuration.hiveTheme.lowerCaseValue
                )
                val data = postJson.toString()
                postData_ = data.toByteArray()
            } catch (e: Exception) {
                // ignore
                Logger.d("[HiveWebView - POST] postData is not json-string")
            }
        }

        super.postUrl(url, postData_)
    }

    override fun loadUrl(url: String) {
        Logger.d("[HiveWebView - GET] $url")
        if (requestOptions.checkWhiteListDomain) {
            if (!isWhitelistDomain(url)) {
                blacklistDomain()
            }
        }

        var url_ = url
        // The theme is appended as a query parameter only for http and https; other schemes are
        // loaded as given. appendQueryParameter does not replace an existing parameter of the same
        // name, so a URL that already carries the key ends up with it twice.
        val protocol = Uri.parse(url)
        if (requestOptions.supportHiveTheme) {
            if (protocol.scheme == "http" || protocol.scheme == "https") {
                url_ =
                    protocol.buildUpon()
                        .appendQueryParameter(HiveKeys.KEY_hive_theme.value, Configuration.hiveTheme.lowerCaseValue)
                        .build()
                        .toString()
            }
        }
        super.loadUrl(url_)
    }

    private val jsInterfaceNames = mutableSetOf<String>()
    @SuppressLint("JavascriptInterface", "AddJavascriptInterface")
    override fun addJavascriptInterface(obj: Any, name: String) {
        // Names are kept so blacklistDomain can later detach every registered interface.
        jsInterfaceNames.add(name)
        super.addJavascriptInterface(obj, name)
    }
    open fun loadUrlCI(url: String) {
        postUrlCI(url, null)
    }
    /**
     * A null body becomes an empty JSON object with putCI applied, so loadUrlCI always issues a
     * POST. If building the body throws, the original bytes are sent instead, and when those are
     * null the call falls back to loadUrl.
     */
    open fun postUrlCI(url: String, postData: ByteArray?) {
        val data =
            try {
                val postJson = postData?.let { JSONObject(String(it)).putCI() } ?: JSONObject().putCI()
                postJson.toString().toByteArray()
            } catch (e: Exception) {
                Logger.w("$e")
                postData
            }

        data?.let { postUrl(url, it) } ?: run { loadUrl(url) }
    }

    open fun blacklistDomain() {
        Logger.w("[HiveWebView - blacklistDomain")
        // The name set is not cleared, so a later call removes the same names again.
        settings.javaScriptEnabled = false
        jsInterfaceNames.forEach {
            super.removeJavascriptInterface(it)
        }
    }

    companion object {
        /**
         * Any scheme other than http or https is accepted without a lookup. A missing or blank
         * whitelist rejects every web URL. The whitelist is a JSON array of objects with protocol
         * and domain fields, and the first entry that matches returns true.
         */
        fun isWhitelistDomain(inputUrl: String): Boolean {
            try {
                val protocol = Uri.parse(inputUrl)
                Logger.d("[HiveWebView - isWhitelistDomain] input protocol / domain : ${protocol.scheme} / ${protocol.host}")
                if (protocol.scheme != "http" && protocol.scheme != "https") {
                    return true
                }

                val whiteList = com.prilerex.hivecore.Configuration.whiteListDomains
                val whiteListEmpty = whiteList.isNullOrBlank()
                when {
                    whiteListEmpty -> {
                        Logger.w("[HiveWebView - isWhitelistDomain] whiteList is empty.")
                        return false
                    }
                    else -> {
                        Logger.d(
                            "[HiveWebView - isWhitelistDomain] saved whiteList is not empty."
                        )
                        val whiteListJson = JSONArray(whiteList)
                        val len = whiteListJson.length()
                        for (i in 0 until len) {
                            val whiteDomainJson = whiteListJson.optJSONObject(i)
                            if (whiteDomainJson != null) {
                                try {
                                    val pt = whiteDomainJson.optString("protocol")
                                    val dm = whiteDomainJson.optString("domain")
                                    // optString can return the text "null" for a JSON null, so
                                    // that text is treated like a blank value, which here means
                                    // any protocol is allowed.
                                    val validProtocol = if (pt.isNotBlank() && pt != "null") {
                                        pt == protocol.scheme
                                    } else {
                                        true // If empty, covers all protocol(http, https, sch ...).
                                    }
                                    // An entry without a domain never matches. A host matches when
                                    // it equals the domain exactly, or, ignoring case, ends with a
                                    // dot followed by the domain: with domain example.com,
                                    // api.example.com matches but badexample.com does not.
                                    val validDomain = if (dm.isNotBlank() && dm != "null") {
                                        if (protocol.host == dm) {
                                            true
                                        } else {
                                            protocol.host?.endsWith(".${dm}", true) == true
                                        }
                                    } else {
                                        false
                                    }
                                    if (validProtocol && validDomain) {
                                        return true
                                    }
                                } catch (e: Exception) {
                                    // A malformed entry is logged and skipped, and the loop goes
                                    // on to the next one.
                                    Logger.w("[HiveWebView - isWhitelistDomain] whiteDomainJson Exception: $e")
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // If the whitelist text is not a valid JSON array, the code lands here and the URL
                // is rejected.
                Logger.w("[HiveWebView - isWhitelistDomain] Exception: $e")
            }
            Logger.w("[HiveWebView - isWhitelistDomain] inputDomain was invalid: $inputUrl")
            return false
        }
    }
}
