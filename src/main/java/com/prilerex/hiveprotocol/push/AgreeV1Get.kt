/*
 * Fetches the stored push agreement for an app, device and vid. The URL is set before
 * Push.toCoreRequest serializes the body, and toResponse must run before response is read. The
 * response reads agreement and two push flags once errno is 0.
 */
package com.prilerex.hiveprotocol.push

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class AgreeV1Get : Push() {
    lateinit var response: AgreeV1GetResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_vid)
    }

    override fun toCoreRequest(): Request {
        super.coreRequest.url = UrlManager.Push.agreeV1Get
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AgreeV1GetResponse(coreResponse)
    }

    class AgreeV1GetResponse(coreResponse: Response) : Push.PushResponse(coreResponse) {
        /**
         * Defaults hold when errno is nonzero; on a parse error earlier fields may already be
         * overwritten, since they are set one by one.
         */
        var agreement = -1
        var adPush = true
        var nightPush = false

        init {
            if (isSuccess) {
                try {
                    agreement = contentJSONObject!!.getInt("agreement")
                    // Only the integer 1 counts as on; any other number is off, and a missing or
                    // non-numeric value throws into the catch.
                    adPush = contentJSONObject!!.getInt("ad_push") == 1
                    nightPush = contentJSONObject!!.getInt("night_push") == 1
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }
    }
}
