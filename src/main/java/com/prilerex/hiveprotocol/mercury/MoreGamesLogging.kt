/*
 * Builds the more games logging request; its body matches MoreGames except that buttontype
 * replaces orient. Keys go in at construction, toCoreRequest sets the moreGamesLogging URL and
 * then Mercury serializes the body, and toResponse wraps the reply in a MoreGamesLoggingResponse
 * whose isSuccess is true only when the error field is 0.
 */
package com.prilerex.hiveprotocol.mercury

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hivecore.put

class MoreGamesLogging : Mercury() {

    lateinit var response: MoreGamesLoggingResponse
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
        coreRequest.url = UrlManager.Mercury.moreGamesLogging
        return super.toCoreRequest()
    }

    /**
     * super.toResponse does nothing in Mercury, so all parsing happens in the response
     * constructor.
     */
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MoreGamesLoggingResponse(coreResponse)
    }

    class MoreGamesLoggingResponse(coreResponse: Response) : MercuryResponse(coreResponse)
}
