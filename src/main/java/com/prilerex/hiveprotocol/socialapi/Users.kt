/*
 * Calls the users endpoint, with HiveKeys.KEY_uid_list applied to jsonBody at construction. The
 * result is exposed as the raw "user_list" JSON array, without parsing its entries.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

@Suppress("unused")
class Users : SocialApi() {
    lateinit var response: UsersResponse

    init {
        jsonBody.put(HiveKeys.KEY_uid_list)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.users
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = UsersResponse(coreResponse)
    }

    // Nested classes =============================================================================

    class UsersResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        /**
         * Null when the call failed, when "user_list" is absent or not an array, or when the read
         * throws, so callers must null-check it before iterating.
         */
        var uidListJsonArray: JSONArray? = null

        init {
            if (isSuccess)
                try {
                    uidListJsonArray = contentJSONObject.optJSONArray("user_list")
                } catch (e: java.lang.Exception) {
                    // A failure here overrides the base success state: errorCode becomes -1 and
                    // errorMsg carries the exception text.
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    errorCode = -1
                    errorMsg = "[Exception] $e"
                }
        }
    }
}
