/*
 * Describes one call for Network.sync: URL, method, headers, content type, body and timeouts in
 * seconds, defaulting to POST, text/html, an empty body and 30 seconds each. addUrlParam grows the
 * query string on url, while logBody and toString give text for logs.
 */
package com.galvivo.ui.cache

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import org.json.JSONObject

class Request(
    var url: String,
    var method: MethodType = MethodType.POST,
    var header: MutableMap<String,String> = mutableMapOf(),
    var contentType: ContentType = ContentType.TEXT_HTML,
    var body: ByteArray = byteArrayOf(),
    var readTimeoutSeconds: Int = 30,
    var connectTimeoutSeconds: Int = 30,
){
    /**
     * With an empty URL, Network.sync reports InvalidParameters because URL parsing fails.
     */
    constructor(): this("")
    constructor(url: String, body: ByteArray): this(url, MethodType.POST, body = body)
    constructor(url: String, method: MethodType): this(url, method, body = byteArrayOf())

    var logBody: String? = null
        get(){
            // An unset or blank logBody falls back to the body pretty-printed as JSON with a
            // four-space indent, or to the raw text if it is not JSON.
            if(field.isNullOrBlank()) return try { JSONObject(String(body)).toString(4) } catch (ignore: Exception) {String(body)}
            else return field
        }

    /**
     * Tracks only addUrlParam calls, not the contents of url, so the first call always appends
     * '?'.
     */
    private var isUrlParamFirst = true
    @Throws(UnsupportedEncodingException::class)
    fun addUrlParam(key: String, value: String){
        val encodeKey = URLEncoder.encode(key, Charsets.UTF_8.name())
        val encodeValue= URLEncoder.encode(value, Charsets.UTF_8.name())
        if (isUrlParamFirst){
            isUrlParamFirst = false
            url = "$url?$encodeKey=$encodeValue"
        }else{
            url = "$url&$encodeKey=$encodeValue"
        }
    }

    enum class ContentType(val value: String){
        TEXT_HTML("text/html"),
        TEXT_PLAIN("text/plain"),
        URL_ENCODING("application/x-www-form-urlencoded"),
        JSON("application/json"),
        GZIP("gzip"),
        OCTET_STREAM  ("application/octet-stream"),
        ALL("*/*"),
        NONE("none"),
    }

    enum class MethodType(val value: String){
        POST("POST"),
        GET("GET"),
        DELETE("DELETE"),
        PUT("PUT"),
    }

    override fun toString(): String {
        return buildString {
            append("\n\n  [Request] : ")
            append("\nurl = $url")
            append("\nmethod = $method")
            append("\nreadTimeoutSeconds = $readTimeoutSeconds")
            append("\nconnectTimeoutSeconds = $connectTimeoutSeconds")
            append("\nheader = $header")
            append("\ncontentType = $contentType")
            append("\nhuman readable body = \n$logBody")
            append("\n")
        }
    }
}
