/*
 * Logs page-load timing, serves image requests from HiveResourceLoader, cancels some certificate
 * errors, and passes each navigation through a domain whitelist check before handing it to an
 * overridable hook. onPageStarted stores a start time per URL, which onPageFinished uses to log
 * elapsed milliseconds. Both shouldInterceptRequest overloads go through hiveResourceHandle, and
 * both shouldOverrideUrlLoading overloads go through hiveSchemeHandle, so every API level takes
 * the same path. Subclasses change how navigation is handled only by overriding schemeEvent.
 */
package com.galvivo.ui

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.webkit.MimeTypeMap
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.prilerex.hivecore.Logger
import com.galvivo.ui.cache.HiveResourceLoader
import java.io.ByteArrayInputStream

open class HiveWebViewClient : WebViewClient() {
    private fun getCurrentTimeMillis() = System.currentTimeMillis()
    /**
     * Entries are never removed, so loading the same URL again overwrites its start time.
     */
    private val timeLogMap = mutableMapOf<String, Long>()
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        Logger.d("[HiveWebViewClient] onPageStarted : $url")

        timeLogMap[url] = getCurrentTimeMillis()

        // HiveResourceLoader 실행
        HiveResourceLoader.delayed()

        super.onPageStarted(view, url, favicon)
    }
    override fun onPageFinished(view: WebView, url: String) {
        // The string must match the one from onPageStarted exactly, or the log shows "unknown"; a
        // start at 1000 and a finish at 1250 logs 250 Millis.
        Logger.d("[HiveWebViewClient] onPageFinished : $url (${timeLogMap[url]?.let { getCurrentTimeMillis() - it } ?: "unknown"} Millis)")

        super.onPageFinished(view, url)
    }

    @Suppress("DEPRECATION")
    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
        Logger.d("[HiveWebViewClient] shouldInterceptRequest WebResourceRequest(url) : $url")
        return hiveResourceHandle(url)
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        Logger.d("[HiveWebViewClient] shouldInterceptRequest WebResourceRequest(WebResourceRequest) : ${request.url}")
        return hiveResourceHandle(request.url.toString())
    }
    private fun hiveResourceHandle(url: String): WebResourceResponse? {
        // The type comes from the URL text alone: "a/b.png" gives image/png, while a URL with no
        // known extension gives a null type and is loaded normally.
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        Logger.d("[HiveWebViewClient] extension: $extension, mimeType: $mimeType")
        return when {
            // 리소스 로딩이 이미지인 경우만 동작
            mimeType?.startsWith("image", true) == true -> {
                // A null result from the loader returns null, so WebView fetches the image itself.
                HiveResourceLoader.loadResourceImmediately(url)?.let { bytes ->
                    WebResourceResponse(
                        mimeType,
                        "utf-8",
                        ByteArrayInputStream(bytes)
                    )
                }
            }
            else -> null
        }
    }

    override fun onLoadResource(view: WebView, url: String) {
        Logger.d("[HiveWebViewClient] onLoadResource : $url")
        super.onLoadResource(view, url)
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        Logger.d("[HiveWebViewClient] onReceivedSslError errorCode: ${error.primaryError}, failingUrl : ${error.url}")
        // SSL 에러가 있으면 WebView 로딩 금지.
        when (error.primaryError) {
            5 -> {  // SslError.SSL_INVALID - 인증서 실패
                //  1. 크롬 버전 체크
                // 2. 크롬 버전이 53, 54인 경우에도 로딩 금지 -> handler.cancel()
                val chromeVersion = view.settings.userAgentString?.split(" ")
                    ?.find { it.contains("Chrome") }
                    ?.split("/")
                    ?.let {
                        if (it[1].isNotBlank()) {
                            it[1].split(".")[0].toInt()
                        } else {
                            0
                        }
                    } ?: 0
                // This is true only for error 5 when the Chrome version is 53 or 54, and a true
                // result leads to cancel.
                fun isProceed(primaryError: Int): Boolean {
                    return when (primaryError) {
                        5 -> {
                            when (chromeVersion) {
                                54, 53 -> {
                                    true
                                }
                                else -> false
                            }
                        }
                        else -> false
                    }
                }
                if (isProceed(error.primaryError)) {
                    handler.cancel()
                    return
                }
            }
        }

        // All other errors, and SSL_INVALID under other Chrome versions, fall through to the
        // default handling.
        super.onReceivedSslError(view, handler, error)
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        Logger.d("[HiveWebViewClient] shouldOverrideUrlLoading url : $url")
        return try {
            hiveSchemeHandle(view, Uri.parse(url))
        } catch (e: Exception) {
            Logger.w("[HiveWebViewClient] schemeEvent Exception : $e")
            false
        }
    }
    @TargetApi(Build.VERSION_CODES.N)
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        Logger.d("[HiveWebViewClient] shouldOverrideUrlLoading WebResourceRequest : ${request.url}")
        return hiveSchemeHandle(view, request.url)
    }

    /**
     * 하위 클래스에서 재정의하는 Scheme 이벤트 처리
     */
    open fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
        // Returning false lets WebView load the URL itself; an override returns true to handle it
        // instead.
        return false
    }

    /**
     * Domain white list 검증 (e.g, 브릿지 차단) 후 Scheme 핸들링
     */
    private fun hiveSchemeHandle(view: WebView, url: Uri): Boolean {

        // JavaScript stays off for later pages too, and schemeEvent still runs for domains that
        // are not on the whitelist.
        if (!HiveWebView.isWhitelistDomain(url.toString())) {
            view.settings.javaScriptEnabled = false
            (view as? HiveWebView)?.blacklistDomain()
        }

        val scheme = Scheme(url).also {
            Logger.d("[HiveWebViewClient] schemeEvent : $it")
        }

        // entry point
        return schemeEvent(view, scheme)
    }
}
