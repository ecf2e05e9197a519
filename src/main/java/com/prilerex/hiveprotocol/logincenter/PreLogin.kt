/*
 * Queries the login center's preLogin URL and, once toResponse runs, exposes the vid, platform and
 * uid parsed from the reply. The request adds no body keys of its own: toCoreRequest only sets the
 * URL before the base class builds the request.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class PreLogin : LoginCenter() {

    class PreLoginResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {
        var vid = ""
        var platform = ""
        var uid = ""

        init {
            // These fields stay empty when the response failed, and optString also yields an empty
            // string when a key is missing.
            if (isSuccess) {
                try {
                    vid = contentJSONObject.optString("vid")
                    platform = contentJSONObject.optString("platform")
                    uid = contentJSONObject.optString("uid")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }
    }

    lateinit var response: PreLoginResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.preLogin
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = PreLoginResponse(coreResponse)
    }
}
