/*
 * Requests a session from the membership service, sending app, device, OS, locale and player
 * identity keys through the encrypted Membership request path. The data object in the decrypted
 * reply supplies hiveSession from session_key and memberSession from member. toCoreRequest sets
 * the URL and leaves encryption and signing to Membership, and toResponse builds the typed
 * response.
 */
package com.prilerex.hiveprotocol.membership

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class GetSession : Membership() {

    class GetSessionResponse(coreResponse: Response) : MembershipResponse(coreResponse) {

        var hiveSession = ""
        var memberSession = ""
        var data: JSONObject? = null

        init {
            if (isSuccess) {
                try {
                    // optJSONObject returns null when data is absent or is not an object. In that
                    // case data stays null and both session strings stay empty.
                    data = contentJSONObject.optJSONObject("data")?.also {
                        hiveSession = it.optString("session_key")
                        memberSession = it.optString("member")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // Setting resultCode to -1 makes isSuccess false, because Membership counts
                    // only codes of zero or more as success.
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    lateinit var response: GetSessionResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_sdk_version)
        jsonBody.put(HiveKeys.KEY_os_version)
        jsonBody.put(HiveKeys.KEY_os_api_level)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_device_model)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_player_token)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Membership.getSession
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetSessionResponse(coreResponse)
    }
}
