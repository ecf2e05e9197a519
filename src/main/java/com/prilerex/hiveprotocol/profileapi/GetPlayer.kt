/*
 * Requests a player's profile data from the profile endpoint. The body carries the app id, player
 * id and origin keys, the inherited encrypted send path builds the request, and toResponse wraps
 * the reply so its data array can be read.
 */
package com.prilerex.hiveprotocol.profileapi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class GetPlayer : ProfileApi() {
    class GetPlayerResponse(coreResponse: Response) : ProfileApiResponse(coreResponse) {
        var data: JSONArray? = null

        init {
            if (isSuccess) {
                try {
                    data = contentJSONObject.getJSONArray("data")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // Setting a negative code makes isSuccess false, so a successful reply without
                    // a data array is reported as failed.
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }

            }
        }
    }

    lateinit var response: GetPlayerResponse
        private set

    init {
        put(jsonBody, HiveKeys.KEY_appid)
        put(jsonBody, HiveKeys.KEY_player_id)
        put(jsonBody, HiveKeys.KEY_origin)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ProfileApi.getPlayer
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = GetPlayerResponse(coreResponse)
    }
}
