/*
 * Builds the log request of iapv1: eight keys are added after the base ones, the URL is set before
 * IapV1 serializes jsonBody, and the reply becomes a LogResponse whose success follows the
 * server's result field.
 */
package com.prilerex.hiveprotocol.iapv1

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Log : IapV1() {

    class LogResponse(coreResponse: Response) : IapV1Response(coreResponse)
    lateinit var response: LogResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_market)
        jsonBody.put(HiveKeys.KEY_mac)
        jsonBody.put(HiveKeys.KEY_udid)
        jsonBody.put(HiveKeys.KEY_androidid)
        jsonBody.put(HiveKeys.KEY_uid)
        jsonBody.put(HiveKeys.KEY_libver)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_vid)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV1.log
        return super.toCoreRequest()
    }

    /**
     * The base call does nothing; response is only assigned here, so reading it first throws.
     */
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = LogResponse(coreResponse)
    }

}
