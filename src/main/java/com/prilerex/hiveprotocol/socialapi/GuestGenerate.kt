/*
 * Wraps the social API call that generates a guest account. When the response succeeds, its
 * content JSON is exposed as jsonResponseData with "type" set to "guest/create". Parse failures
 * become errorCode -1 with the exception text.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class GuestGenerate : SocialApi() {
    class GuestGeneratedResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        var jsonResponseData: JSONObject = JSONObject()

        init {
            // On a failed response, jsonResponseData stays an empty JSONObject.
            if (isSuccess) {
                try {
                    jsonResponseData = contentJSONObject

                    jsonResponseData.has("type")
                    // Removing and then putting forces "type" to "guest/create" whatever value the
                    // server sent.
                    jsonResponseData.remove("type")
                    jsonResponseData.put("type", "guest/create")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // Errors are reported through errorCode -1 and errorMsg instead of being
                    // thrown from the constructor.
                    errorCode = -1
                    errorMsg = "[Exception] $e"
                }

            }
        }
    }

    internal var tempData: Int = 0
    lateinit var response: GuestGeneratedResponse
        private set

    /**
     * The URL is set before delegating, so the base class sees this endpoint on coreRequest.
     */
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.guestGenereate
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GuestGeneratedResponse(coreResponse)
    }
}
