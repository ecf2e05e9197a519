/*
 * Requests the get-policy endpoint with appid, player_id, policy_type and hive_country keys. It
 * parses the reply's "data" object into a player id, an idp user id, a policy flag and a url.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class GetPolicy : AuthV4() {
    class GetPolicyResponse(coreResponse: Response) :
        AuthV4Response(coreResponse) {
        var isPolicy = false
        var playerId = ""
        var idpUserId = ""
        var url = ""
        var data: JSONObject? = null

        /**
         * On success each field comes from "data". Absent keys leave the strings "" and isPolicy
         * false through optString and optBoolean, so {"is_policy":true} gives isPolicy true and
         * url "".
         */
        init {
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONObject("data")
                    data?.let {
                        playerId = it.optString("player_id")
                        idpUserId = it.optString("idp_user_id")
                        isPolicy = it.optBoolean("is_policy")
                        url = it.optString("url")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // A parse exception is logged and downgrades the result to -1 with the
                    // exception text.
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    lateinit var response: GetPolicyResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_policy_type)
        jsonBody.put(HiveKeys.KEY_hive_country)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.getPolicy
        return super.toCoreRequest()
    }

    /**
     * The typed response is created after the base handling; response throws if it is read before
     * this runs.
     */
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        this.response = GetPolicyResponse(coreResponse)
    }
}
