/*
 * Sends an update call to the login center with the current vid and sessionkey plus platform, uid,
 * token and update_vid, and reads back the account's new vid and sessionkey. toCoreRequest sets
 * the URL before the base class builds the request, and toResponse must run before response is
 * read.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Update : LoginCenter() {

    class UpdateResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {
        var accountVid = ""
        var accountSessionkey = ""

        init {
            // On failure, or if parsing throws, accountVid and accountSessionkey stay empty. An
            // exception also sets errno to -1 and records the message in error.
            if (isSuccess) {
                try {
                    accountVid = contentJSONObject.optString("vid")
                    accountSessionkey = contentJSONObject.optString("sessionkey")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }
    }

    lateinit var response: UpdateResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_sessionkey)
        jsonBody.put(HiveKeys.KEY_platform)
        jsonBody.put(HiveKeys.KEY_uid)
        jsonBody.put(HiveKeys.KEY_token)
        jsonBody.put(HiveKeys.KEY_update_vid)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.update
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UpdateResponse(coreResponse)
    }
}
