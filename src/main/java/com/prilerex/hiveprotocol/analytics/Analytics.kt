/*
 * Base for analytics calls. toCoreRequest marks the request as JSON with gzip encoding headers and
 * lets putCI add to jsonBody. It then compresses the serialised body and defers to
 * ProtocolRequest. AnalyticsResponse reads a success flag and a message from the reply.
 */
package com.prilerex.hiveprotocol.analytics

import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

/**
 * AnalyticsProtocol의 Common class
 */
open class Analytics : ProtocolRequest() {

    override fun toCoreRequest(): Request {
        coreRequest.contentType = Request.ContentType.JSON
        coreRequest.header.put("Accept-Encoding", Request.ContentType.GZIP.value)
        coreRequest.header.put("Content-Encoding", Request.ContentType.GZIP.value)

        putCI(jsonBody)

        // If gzip throws, the failure is only logged and coreRequest.body is not assigned here.
        // The request is still returned with the gzip Content-Encoding header.
        runCatching {
            Crypto.gzip(jsonBody.toString())
        }.onSuccess { data->
            coreRequest.body = data
        }.onFailure { throwable->
            Logger.w("HiveProtocol","[HiveProtocol - Analytics] gzip is failed.\nThrowable: ${throwable.message}")
        }

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // Nothing.
    }

    open class AnalyticsResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {

        var success = false
        var message: String? = null

        init {
            try {
                if (coreResponse.isSuccess) {
                    success = contentJSONObject.optBoolean("success", false)
                    // Using opt with a safe cast keeps message null when the field is missing or
                    // is not a string, such as a numeric message.
                    message = contentJSONObject.opt("message") as? String
                }
            } catch (e: Exception) {
                Logger.protocolLog( e.toString(), Logger.LogType.Warning)
                success = false
                message = "[Exception] $e"
            }
        }

        override val isSuccess: Boolean
            get() = success
    }
}
