/*
 * Builds the adult-confirmation check request. The constructor passes the request's body keys to
 * jsonBody.put. toCoreRequest sets the check URL before handing off to AdultConfirm. toResponse
 * wraps the reply as AdultCheckResponse.
 */
package com.prilerex.hiveprotocol.adultconfirm

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

/***
 * Adult Confirm Check API
 */
class AdultCheck : AdultConfirm() {
    /**
     * This is assigned only in toResponse. Because it is lateinit, reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: AdultCheckResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_appversion)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_market_id)
        jsonBody.put(HiveKeys.KEY_uid)
        jsonBody.put(HiveKeys.KEY_uid_sessionkey)
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_vid_sessionkey)
        jsonBody.put(HiveKeys.KEY_world)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AdultConfirm.adultCheck
        // The URL is set first, so it is already on coreRequest when the parent serialises the
        // body and calls ProtocolRequest.
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        this.response = AdultCheckResponse(coreResponse)
    }

    class AdultCheckResponse constructor(coreResponse: Response) : AdultConfirmResponse(coreResponse)
}
