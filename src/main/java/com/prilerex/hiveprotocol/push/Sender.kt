/*
 * Requests the push sender value for an app. The URL is set before Push.toCoreRequest serializes
 * the body, and toResponse fills response, which must not be read before that.
 */
package com.prilerex.hiveprotocol.push

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Sender : Push() {
    lateinit var response: SenderResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
    }

    override fun toCoreRequest(): Request {
        super.coreRequest.url = UrlManager.Push.sender
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SenderResponse(coreResponse)
    }

    class SenderResponse(coreResponse: Response) : PushResponse(coreResponse) {
        /**
         * Stays empty unless errno is 0; getString throws on a missing sender, which resets errno
         * to -1 and makes isSuccess false.
         */
        var sender: String = ""

        init {
            if (isSuccess) {
                try {
                    sender = contentJSONObject!!.getString("sender")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }
    }

}
