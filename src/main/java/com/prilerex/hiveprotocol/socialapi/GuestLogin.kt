/*
 * Wraps the guest login social API call. On success, the content JSON becomes jsonResponseData
 * with "type" set to "guest/auth". Exceptions while doing this are logged and reported as
 * errorCode -1. The typed response is stored by toResponse after the base class has handled the
 * core response.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class GuestLogin : SocialApi() {
    class GuestLoginResponse(coreResponse : Response) : SocialApiResponse(coreResponse) {
        var jsonResponseData: JSONObject = JSONObject()

        init {
            // When the response is not successful, jsonResponseData remains an empty JSONObject.
            if (isSuccess) {
                try {
                    jsonResponseData = contentJSONObject

                    jsonResponseData.has("type")
                    // Removing and then putting forces "type" to "guest/auth" regardless of the
                    // server's value.
                    jsonResponseData.remove("type")
                    jsonResponseData.put("type", "guest/auth")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // Failures are reported through errorCode -1 and errorMsg rather than thrown.
                    errorCode = -1
                    errorMsg = "[Exception] $e"
                }

            }

        }

    }

    lateinit var response : GuestLoginResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.guestLogin
        return super.toCoreRequest()
    }

    /**
     * Reading response before this call throws, because the lateinit property is unset.
     */
    override fun toResponse(coreResponse : Response) {
        super.toResponse(coreResponse)
        response = GuestLoginResponse(coreResponse)
    }
}
