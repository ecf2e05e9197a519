/*
 * Sends an SMS request for a player. The phone number, phone code, type and use_api keys join
 * appid and player_id in jsonBody, toCoreRequest targets the SMS-send endpoint, and toResponse
 * wraps the reply. On success the typed response extracts the data object and its signature
 * string.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class SmsSend : AuthV4() {
    lateinit var response: SmsSendResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_phone_number)
        jsonBody.put(HiveKeys.KEY_phone_code)
        jsonBody.put(HiveKeys.KEY_type)
        jsonBody.put(HiveKeys.KEY_use_api)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.smsSend
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // Base handling runs first, and then the typed wrapper is built from the same core
        // response.
        super.toResponse(coreResponse)
        response = SmsSendResponse(coreResponse)
    }

    class SmsSendResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        var signature: String = ""
        var data: JSONObject? = null

        init {
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONObject("data")
                    // Empty when data is missing, and org.json's optString also yields an empty
                    // string for an absent key.
                    signature = data?.optString("signature") ?: ""
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }
}
