/*
 * Builds the uid check request, whose body carries only the uid and hash keys; the URL is set
 * before Mercury serializes the body, and the reply becomes a CheckUidResponse.
 */
package com.prilerex.hiveprotocol.mercury

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hivecore.put

class CheckUid : Mercury() {

    /**
     * Unset until toResponse runs; reading it earlier throws.
     */
    lateinit var response: CheckUidResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_uid)
        jsonBody.put(HiveKeys.KEY_hash)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Mercury.checkUid
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = CheckUidResponse(coreResponse)
    }

    class CheckUidResponse(coreResponse: Response) : MercuryResponse(coreResponse)
}
