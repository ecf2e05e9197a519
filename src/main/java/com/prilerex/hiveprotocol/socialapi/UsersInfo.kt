/*
 * Calls the usersV2 endpoint, with HiveKeys.KEY_uid_list applied to jsonBody in the init block. It
 * hands back the "user_list" array from the reply as an untouched JSONArray for the caller to
 * walk.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class UsersInfo : SocialApi() {
    lateinit var response: UsersInfoResponse

    init {
        jsonBody.put(HiveKeys.KEY_uid_list)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.usersV2
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = UsersInfoResponse(coreResponse)
    }

    // Nested classes =============================================================================

    class UsersInfoResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        /**
         * Stays null unless the call succeeded and the content holds a "user_list" array.
         * optJSONArray returns null rather than throwing for a missing or non-array value.
         */
        var uidListJsonArray: JSONArray? = null

        init {
            if (isSuccess)
                try {
                    uidListJsonArray = contentJSONObject.optJSONArray("user_list")
                } catch (e: java.lang.Exception) {
                    // Marks the reply as failed with errorCode -1, even though the base class
                    // reported success.
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    errorCode = -1
                    errorMsg = "[Exception] $e"
                }
        }
    }
}
