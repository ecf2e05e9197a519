/*
 * Requests one user's details and parses them into plain fields. The constructor adds a cookies
 * entry to the shared JSON body. toCoreRequest uses the user-v2 URL when subPath is blank;
 * otherwise it appends subPath to the undefined-request URL, as UndefinedRequest does, before the
 * base class encodes the body.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class UserEx: SocialApi() {
    lateinit var response: UserExResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_cookies)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = if (subPath.isBlank()) UrlManager.SocialApi.userV2 else UrlManager.SocialApi.undefinedRequest + subPath
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = UserExResponse(coreResponse)
    }

    class UserExResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        var type = ""
        var uid = ""
        var id = ""
        var name = ""
        var country = ""
        var picture = ""
        var comment = ""
        var cached = false
        var isTestAccount = false

        init {
            // The fields are read only when error_code was 0; otherwise they keep their empty
            // defaults. For missing keys, optString gives an empty string and optBoolean gives
            // false.
            if (isSuccess) {
                try {
                    type = contentJSONObject.optString("type")
                    uid = contentJSONObject.optString("uid")
                    id = contentJSONObject.optString("id")
                    name = contentJSONObject.optString("name")
                    country = contentJSONObject.optString("country")
                    picture = contentJSONObject.optString("picture")
                    comment = contentJSONObject.optString("comment")
                    cached = contentJSONObject.optBoolean("cached")
                    // Only the number 1 marks a test account; 0, a missing key or any other value
                    // gives false.
                    isTestAccount = contentJSONObject.optInt("is_test_account") == 1
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errorCode = -1
                    errorMsg = "[Exception] $e"
                }
            }

        }
    }
}
