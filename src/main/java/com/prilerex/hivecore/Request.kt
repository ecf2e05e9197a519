/*
 * Holds an HTTP request as mutable data: URL, method, headers, content type, raw body bytes and
 * timeouts that default to Configuration values. addUrlParam appends encoded query pairs to the
 * URL, starting with '?' on its first call for this instance and '&' on later calls. logBody and
 * toString render the request for logs, pretty-printing a JSON body.
 */
package com.prilerex.hivecore

import java.net.URLEncoder
import org.json.JSONObject

data class Request(var url: String,
                   var method: MethodType = MethodType.POST,
                   var header: MutableMap<String, String> = mutableMapOf(),
                   var contentType: ContentType = ContentType.TEXT_HTML,
                   var body: ByteArray = ByteArray(0),
                   var readTimeoutSeconds: Int = Configuration.readTimeoutSeconds,
                   var connectTimeoutSeconds: Int = Configuration.connectTimeoutSeconds)
{
    /**
     * Body text for logs; falls back to the body (pretty-printed if it is JSON) when not set
     */
    var logBody: String? = null
        get() {
            // A null or blank stored value falls back to the body decoded as UTF-8, so assigning a
            // non-blank logBody overrides what gets logged.
            return if (field.isNullOrBlank()) {
                try {
                    // Parsing succeeds only when the body is a JSON object; toString(4) indents by
                    // four spaces, so a body of {"a":1} is logged over several lines.
                    JSONObject(String(body, Charsets.UTF_8)).toString(4)
                } catch (e: Exception) {
                    // Anything else, such as a JSON array or an empty body, is logged as raw text;
                    // an empty body gives "".
                    String(body, Charsets.UTF_8)
                }
            } else {
                field
            }
        }

    enum class MethodType(val value: String) {
        POST("POST"),
        GET("GET"),
        DELETE("DELETE"),
        PUT("PUT")
    }

    enum class ContentType(val value: String) {
        TEXT_HTML("text/html"),
        TEXT_PLAIN("text/plain"),
        URL_ENCODING("application/x-www-form-urlencoded"),
        JSON("application/json"),
        GZIP("gzip"),
        OCTET_STREAM("application/octet-stream"),
        ALL("*/*"),
        NONE("none");
    }
    /**
     * A body-only request is a POST, a method-only request has an empty body, and the no-arg form
     * has an empty URL.
     */
    constructor(url: String, body: ByteArray): this(url=url, body=body, method=MethodType.POST)
    constructor(url: String, method: MethodType): this(url=url, body=ByteArray(0), method=method)
    constructor(): this("")

    /**
     * Declared in the class body, so, like logBody, it is not part of equals, hashCode or copy.
     */
    private var isUrlParamFirst = true
    /**
     * Request URL add URL parameter
     * @param key  key
     * @param value value
     */
    fun addUrlParam(key: String, value: String) {
        // Form encoding turns spaces into "+": key "a b" with value "x&y" appends "a+b=x%26y".
        val encodeKey = URLEncoder.encode(key, Charsets.UTF_8.name())
        val encodeValue = URLEncoder.encode(value, Charsets.UTF_8.name())
        url += if (isUrlParamFirst) {
            isUrlParamFirst = false
            "?$encodeKey=$encodeValue"
        }
        else
        {
            "&$encodeKey=$encodeValue"
        }
    }
    /**
     * toString, return Request all info
     * @return String
     */
    override fun toString(): String {
        // Reads logBody, so a JSON body appears pretty-printed here.
        return "\n\n  [Request] : " +
                "\nurl = " + url +
                "\nmethod = " + method +
                "\nreadTimeoutSeconds = " + readTimeoutSeconds +
                "\nconnectTimeoutSeconds = " + connectTimeoutSeconds +
                "\nheader = " + header +
                "\ncontentType = " + contentType.value +
                "\nhuman readable body = \n" + logBody + "\n"
    }
}
