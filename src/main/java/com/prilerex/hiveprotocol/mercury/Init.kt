/*
 * Builds the Mercury init request with the widest body of these requests: the twelve keys Badge
 * sends plus advertising id, ad tracking limit, width, height, act and additionalInfo. Keys are
 * added at construction, so they are in place before toCoreRequest sets the init URL and Mercury
 * serializes the body; toResponse then stores an InitResponse.
 */
package com.prilerex.hiveprotocol.mercury

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hivecore.put

class Init : Mercury() {

    lateinit var response: InitResponse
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
        jsonBody.put(HiveKeys.KEY_advertising_id)
        jsonBody.put(HiveKeys.KEY_is_limit_ad_tracking)
        jsonBody.put(HiveKeys.KEY_width)
        jsonBody.put(HiveKeys.KEY_height)
        jsonBody.put(HiveKeys.KEY_act)
        jsonBody.put(HiveKeys.KEY_additionalInfo)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Mercury.init
        return super.toCoreRequest()
    }

    /**
     * Mercury's toResponse is empty, so the result rests wholly on InitResponse parsing the reply.
     */
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = InitResponse(coreResponse)
    }

    class InitResponse(coreResponse: Response) : MercuryResponse(coreResponse)
}
