/*
 * Reports a push confirmation carrying app, device, vid, country, language, send type and bulk id.
 * The URL is set before Push.toCoreRequest serializes the body, and toResponse must run before
 * response is read because it is lateinit; success means errno 0.
 */
package com.prilerex.hiveprotocol.push

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Confirm : Push() {
    lateinit var response: ConfirmResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_sendtype)
        jsonBody.put(HiveKeys.KEY_bulk_id)
    }

    override fun toCoreRequest(): Request {
        super.coreRequest.url = UrlManager.Push.confirm
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ConfirmResponse(coreResponse)
    }

    class ConfirmResponse(coreResponse: Response) : Push.PushResponse(coreResponse)
}
