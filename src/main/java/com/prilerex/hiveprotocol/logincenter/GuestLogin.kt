/*
 * Performs a guest login and reads back the guest vid and session key from the decrypted reply.
 * Request encryption and response decryption come from LoginCenter. This class only sets the URL,
 * adds country, language, vid and session key to the body, and builds GuestLoginResponse in
 * toResponse.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class GuestLogin : LoginCenter() {
    lateinit var response : GuestLoginResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.guestLogin
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GuestLoginResponse(coreResponse)
    }

    class GuestLoginResponse(coreResponse : Response) : LoginCenterResponse(coreResponse) {
        var guestVid = ""
        var guestSessionkey = ""

        init {
            // These fields are read without checking isSuccess, so only isSuccess tells whether
            // they hold a real guest session; an exception here resets errno to -1.
            try {
                guestVid = contentJSONObject.optString("vid")
                guestSessionkey = contentJSONObject.optString("sessionkey")
            } catch (e : Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                errno = -1
                error = "[Exception] $e"
            }
        }
    }

    init {
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_sessionkey)
    }
}
