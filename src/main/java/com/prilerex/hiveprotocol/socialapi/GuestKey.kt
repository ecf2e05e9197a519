/*
 * Wraps the social API call that fetches a guest key. The response is kept as jsonResponseData
 * only when the content has both public_key and signature, and its "type" is then set to
 * "guest/create". toResponse stores the wrapper after the base class has processed the response.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class GuestKey : SocialApi() {
    lateinit var response: GuestKeyResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.guestKey
        return super.toCoreRequest()
    }

    /**
     * response is uninitialized until this runs, and reading it earlier throws.
     */
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GuestKeyResponse(coreResponse)
    }

    class GuestKeyResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        var jsonResponseData: JSONObject = JSONObject()

        init {
            // This checks for both fields rather than isSuccess; if either is missing,
            // jsonResponseData stays an empty JSONObject.
            if (contentJSONObject.has("public_key") && contentJSONObject.has("signature")) {
                try {
                    jsonResponseData = contentJSONObject

                    jsonResponseData.has("type")
                    // Remove followed by put overwrites any server-sent "type" with
                    // "guest/create".
                    jsonResponseData.remove("type")
                    jsonResponseData.put("type", "guest/create")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // Any exception is recorded as errorCode -1 with its text in errorMsg.
                    errorCode = -1
                    errorMsg = "[Exception] $e"
                }

            }
        }
    }
}
