/*
 * Sends the platform, uid and token together with the current vid and session key, and stores the
 * login center's answer in LoginResponse. As with the other requests, the URL is set before
 * LoginCenter encrypts the body. The response fields are read only after the base class has
 * decrypted the content and parsed errno.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

/* Account login; the response carries the account vid, session key and url */
class Login : LoginCenter() {
    lateinit var response : LoginResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.login
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = LoginResponse(coreResponse)
    }

    class LoginResponse(coreResponse : Response) : LoginCenterResponse(coreResponse) {
        var accountVid = ""
        var accountSessionkey = ""
        var url = ""

        init {
            // These fields are read regardless of errno, so only isSuccess tells whether they hold
            // a real login; an exception here resets errno to -1.
            try {
                accountVid = contentJSONObject.optString("vid")
                accountSessionkey = contentJSONObject.optString("sessionkey")
                url = contentJSONObject.optString("url")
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
        jsonBody.put(HiveKeys.KEY_platform)
        jsonBody.put(HiveKeys.KEY_uid)
        jsonBody.put(HiveKeys.KEY_token)
    }
}
