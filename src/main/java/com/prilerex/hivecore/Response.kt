/*
 * Pairs an HTTP status, headers and raw content with the Request it answers and a Result. Success
 * is taken from result, not from the status code. The first assignment to logContent writes
 * toString() once through Logger.protocolLog, and the getter pretty-prints JSON content in the
 * same way as Request.logBody.
 */
package com.prilerex.hivecore

import org.json.JSONObject

open class Response(
    var httpStatusCode: Int=0,
    var header:MutableMap<String,String> = mutableMapOf(),
    var content: ByteArray? = null,
    var request: Request,
    var result: Result
) {
    /**
     * Shares the header map, content array and request with the source rather than copying them;
     * prevLatency starts again at 0 and the log-once flag at false.
     */
    constructor(response: Response): this(response.httpStatusCode, response.header,
        response.content, response.request, response.result)
    var prevLatency: Long = 0
    private var isPrintedLogContent = false
    var logContent: String? = null
        set(value) {
            field = value
            // The field is set before logging, so toString shows the new value; later assignments
            // update it without logging again.
            if (!isPrintedLogContent) {
                Logger.protocolLog(toString())
                isPrintedLogContent = true
            }
        }
        get(){
            if(field.isNullOrBlank()) {
                // With no stored text and null content, the getter returns null.
                val bytes = content ?: return null
                return try {
                    JSONObject(bytes.toString(Charsets.UTF_8)).toString(4)
                } catch (e: Exception) {
                    bytes.toString(Charsets.UTF_8)
                }
            }
            return field
        }
    open val isSuccess: Boolean
        get() = result.isSuccess

    open val isFailure: Boolean
        get() = !isSuccess

    /**
     * toString, return Response all info
     * @return String
     */
    override fun toString(): String {
        return "\n\n  [Response] : " +
                "\nurl = " + request.url +
                "\nresult = " + result +
                "\nhttpStatusCode = " + httpStatusCode +
                "\nheader = " + header +
                "\nhuman readable content = \n" + logContent + "\n"
    }
}
