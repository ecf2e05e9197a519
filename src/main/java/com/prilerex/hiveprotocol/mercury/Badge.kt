/*
 * Builds the badge request: at construction it adds twelve keys to the JSON body, toCoreRequest
 * points the request at the badge URL before the shared Mercury step serializes the body, and
 * toResponse wraps the reply in a BadgeResponse whose success depends on the server's error field.
 */
package com.prilerex.hiveprotocol.mercury

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hivecore.put

class Badge : Mercury() {

    /**
     * Set only by toResponse; reading it earlier throws because it is lateinit.
     */
    lateinit var response: BadgeResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_mac)
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_uid)
        jsonBody.put(HiveKeys.KEY_lan)
        jsonBody.put(HiveKeys.KEY_con)
        jsonBody.put(HiveKeys.KEY_devicetype)
        jsonBody.put(HiveKeys.KEY_appver)
        jsonBody.put(HiveKeys.KEY_osver)
        jsonBody.put(HiveKeys.KEY_libver)
        jsonBody.put(HiveKeys.KEY_showtype)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Mercury.badge
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = BadgeResponse(coreResponse)
    }

    class BadgeResponse(coreResponse: Response) : MercuryResponse(coreResponse)
}
