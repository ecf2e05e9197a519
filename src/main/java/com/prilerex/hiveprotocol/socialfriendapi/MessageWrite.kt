/*
 * Sends a message to a user: the init block calls put on jsonBody for the uid, text, picture,
 * thumbnail, push and invite keys, toCoreRequest sets the URL before the shared serialization, and
 * the reply reads the ids and the push and invite outcomes when error_code is 0.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class MessageWrite : SocialFriendApi() {
    class MessageWriteResponse(coreResponse: Response)
        : SocialFriendApi.SocialFriendApiResponse(coreResponse) {
        var fbid          = ""

        var uid           = ""
        var pushResult      = false
        var inviteResult    = false

        init {
            if (isSuccess) {
                try {
                    // Absent fields fall back to the opt defaults, an empty string or false,
                    // instead of failing the parse.
                    uid = contentJSONObject.optString("uid")
                    fbid = contentJSONObject.optString("fbid")
                    pushResult = contentJSONObject.optBoolean("push_result")
                    inviteResult = contentJSONObject.optBoolean("invite_result")
                } catch (e: Exception) {
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    // Any exception here turns the reply into a failure even though the server
                    // sent error_code 0.
                    errorCode = -1
                    errorMsg = "[Exception] $e"
                }
            }
        }
    }

    lateinit var response : MessageWriteResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.messageWrite
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MessageWriteResponse(coreResponse)
    }

    /**
     * Runs at construction, so these keys are in jsonBody before toCoreRequest serializes it.
     */
    init {
        jsonBody.put(HiveKeys.KEY_uid)
        jsonBody.put(HiveKeys.KEY_text)
        jsonBody.put(HiveKeys.KEY_picture)
        jsonBody.put(HiveKeys.KEY_thumbnail)
        jsonBody.put(HiveKeys.KEY_push)
        jsonBody.put(HiveKeys.KEY_invite)
    }
}
