/*
 * Requests the userMeV2 endpoint and copies the returned profile data into plain string and
 * boolean properties. toCoreRequest sets the URL on the shared coreRequest and then defers to the
 * base builder. toResponse lets the base class handle the reply before wrapping it in
 * UserMeExResponse.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class UserMeEx : SocialApi() {
    /**
     * A lateinit property assigned only in toResponse, so reading it before a reply has been
     * handled throws.
     */
    lateinit var response: UserMeExResponse

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.userMeV2
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = UserMeExResponse(coreResponse)
    }

    // Nested classes =============================================================================

    class UserMeExResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        var uid : String = ""
        var id : String = ""
        var name : String = ""
        var email : String = ""
        var fbid : String = ""
        var picture : String = ""
        var country : String = ""
        var birthday : String = ""
        var gender : String = ""
        var comment : String = ""
        var isTestAccount : Boolean = false
        var cached : Boolean = false

        /**
         * Runs after the superclass constructor and the property defaults, so a non-successful
         * reply leaves everything at "" or false. A throw partway through keeps the earlier
         * assignments, leaves later fields at their defaults, and sets errorCode to -1 even though
         * isSuccess was true.
         */
        init {
            if (isSuccess)
                try {
                    uid = contentJSONObject.optString("")
                    id = contentJSONObject.optString("")
                    name = contentJSONObject.optString("")
                    email = contentJSONObject.optString("")
                    fbid = contentJSONObject.optString("")
                    picture = contentJSONObject.optString("")
                    country = contentJSONObject.optString("")
                    birthday = contentJSONObject.optString("")
                    gender = contentJSONObject.optString("")
                    comment = contentJSONObject.optString("")
                    // Non-zero, for example 1, means true. Only exactly 0 yields false.
                    isTestAccount = contentJSONObject.optInt("") != 0
                    cached = contentJSONObject.optBoolean("")
                } catch (e: Exception) {
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    errorCode = -1
                    errorMsg = "[Exception] $e"
                }
        }
    }

}
