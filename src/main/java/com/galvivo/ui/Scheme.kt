/*
 * Splits a URL string or an Android Uri into scheme, host, path, the full URL text and a map of
 * query parameters, so callers can read each part as a plain field.
 */
package com.galvivo.ui

import android.net.Uri
import com.prilerex.hivecore.Logger

data class Scheme(
    var scheme: String?, var host: String?,
    var path: String?, var parameter: MutableMap<String, String> = mutableMapOf(),
    var url: String
) {
    constructor(stringUrl: String) : this(Uri.parse(stringUrl))
    constructor(
        uri: Uri,
    ) : this(uri.scheme, uri.host, uri.path, mutableMapOf(), uri.toString()) {
        // queryParameterNames throws for URIs that are not hierarchical, so in that case the map
        // stays empty and only a warning is logged.
        kotlin.runCatching {
            uri.queryParameterNames
        }.onSuccess { param ->
            param.forEach { paramName ->
                try {
                    // When a name repeats, getQueryParameter yields only its first value, so each
                    // name keeps one entry.
                    parameter[paramName] = uri.getQueryParameter(paramName)
                } catch (e: Exception) {
                    Logger.w("[Scheme] getQueryParameter Exception : $e")
                }
            }
        }
            .onFailure { throwable ->
                Logger.w("[Scheme] if this isn't a hierarchical URI. Throwable: ${throwable.message}")
            }
    }

}
