/*
 * Builds the review logging request, whose body matches MoreGamesLogging, buttontype included, and
 * differs from it only in the URL. Keys go in at construction, toCoreRequest sets the
 * reviewLogging URL before Mercury serializes the body, and toResponse stores a
 * ReviewLoggingResponse judged by the error field.
 */
package com.prilerex.hiveprotocol.mercury

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hivecore.put

class ReviewLogging : Mercury() {

    lateinit var response: ReviewLoggingResponse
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
        jsonBody.put(HiveKeys.KEY_mq_buttontype)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Mercury.reviewLogging
        return super.toCoreRequest()
    }

    /**
     * If the reply content lacks a readable error field, the response records -1 and an exception
     * message instead of throwing.
     */
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ReviewLoggingResponse(coreResponse)
    }

    class ReviewLoggingResponse(coreResponse: Response) : MercuryResponse(coreResponse)
}
