/*
 * Sends push agreement settings, including ad_push and night_push, for an app, device and vid. The
 * URL is set before Push.toCoreRequest serializes the body, and the response carries only errno
 * and error from PushResponse, so success means errno 0.
 */
package com.prilerex.hiveprotocol.push

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class AgreeV1Set : Push() {
    lateinit var response: AgreeV1SetResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_ad_push)
        jsonBody.put(HiveKeys.KEY_night_push)
    }

    override fun toCoreRequest(): Request {
        super.coreRequest.url = UrlManager.Push.agreeV1Set
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // response is lateinit and stays unset until this runs.
        super.toResponse(coreResponse)
        response = AgreeV1SetResponse(coreResponse)
    }

    class AgreeV1SetResponse(coreResponse: Response) : Push.PushResponse(coreResponse)
}
