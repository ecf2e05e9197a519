/*
 * Sends only the app id and a country key to UrlManager.AuthV4.isGamerId and, on success, exposes
 * the signature, url and raw "data" object from the reply. The flow matches the other AuthV4
 * calls: init fills the body, toCoreRequest sets the URL and delegates, and toResponse builds the
 * typed response.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class IsGamerId : AuthV4() {

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_hive_country)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.isGamerId
        return super.toCoreRequest()
    }

    lateinit var response: IsGamerIdResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = IsGamerIdResponse(coreResponse)
    }

    class IsGamerIdResponse (coreResponse: Response) : AuthV4Response(coreResponse) {

        /**
         * Stays "" when the reply failed or lacks the field.
         */
        var signature: String = ""
        var url: String = ""
        var data: JSONObject? = null

        init {
            if (isSuccess) {
                try {
                    // apply reads signature and url from the nested object and returns it, and
                    // also stores that same object in data. When "data" is absent, both steps see
                    // null, so data stays null and the strings stay empty.
                    contentJSONObject.optJSONObject("data")?.apply {
                        signature = optString("signature")
                        url = optString("url")
                    }.also {
                        data = it
                    }
                } catch (e: Exception) {
                    // On any exception, resultCode becomes -1 and resultMsg carries the exception
                    // text.
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

}
