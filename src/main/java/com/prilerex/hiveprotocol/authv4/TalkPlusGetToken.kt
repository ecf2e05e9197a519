/*
 * Requests a TalkPlus token for a player and device. Appid, did and player_id go into jsonBody,
 * toCoreRequest targets the token endpoint, and toResponse wraps the reply. The typed response
 * reads the token from the data object only when the base response reports success.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class TalkPlusGetToken : AuthV4() {
    lateinit var response: TalkPlusGetTokenResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_player_id)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.talkplusGetToken
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = TalkPlusGetTokenResponse(coreResponse)
    }

    class TalkPlusGetTokenResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * Remains empty when the call failed, when data is absent, or when data lacks
         * talkplus_token.
         */
        var talkPlusToken: String = ""
        var data: JSONObject? = null

        init {
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONObject("data")
                    talkPlusToken = data?.optString("talkplus_token") ?: ""
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // Any exception while reading the content is logged as a warning and recorded
                    // as code -1.
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }
}
