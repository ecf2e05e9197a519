/*
 * Sends a logout call to the login center's logout URL with vid and sessionkey in the body, and
 * wraps the reply in a LogoutResponse that adds nothing to LoginCenterResponse.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Logout : LoginCenter() {

    class LogoutResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {
    }

    /**
     * Only toResponse sets this, so reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: LogoutResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_sessionkey)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.logout
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = LogoutResponse(coreResponse)
    }
}
