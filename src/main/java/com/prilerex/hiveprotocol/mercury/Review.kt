/*
 * Builds the review request with the same mq-prefixed body as MoreGames, orient included, and only
 * a different URL. Keys are added at construction, toCoreRequest sets the review URL before
 * Mercury serializes the body, and toResponse stores a ReviewResponse that reports success only
 * when the parsed error field is 0.
 */
package com.prilerex.hiveprotocol.mercury

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hivecore.put

class Review : Mercury() {

    /**
     * Unset until toResponse runs; reading it earlier throws.
     */
    lateinit var response: ReviewResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_mq_appid)
        jsonBody.put(HiveKeys.KEY_mq_did)
        jsonBody.put(HiveKeys.KEY_mq_mac)
        jsonBody.put(HiveKeys.KEY_mq_vid)
        jsonBody.put(HiveKeys.KEY_mq_uid)
        jsonBody.put(HiveKeys.KEY_mq_lan)
        jsonBody.put(HiveKeys.KEY_mq_con)
        jsonBody.put(HiveKeys.KEY_mq_devicetype)
        jsonBody.put(HiveKeys.KEY_mq_appver)
        jsonBody.put(HiveKeys.KEY_mq_appvercode)
        jsonBody.put(HiveKeys.KEY_mq_osver)
        jsonBody.put(HiveKeys.KEY_mq_libver)
        jsonBody.put(HiveKeys.KEY_mq_orient)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Mercury.review
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ReviewResponse(coreResponse)
    }

    class ReviewResponse(coreResponse: Response) : MercuryResponse(coreResponse)
}
