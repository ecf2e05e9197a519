/*
 * Builds the active-user request that uploads session records and reads back session limits. Keys
 * are set at construction, the URL in toCoreRequest, and response only once toResponse has run.
 */
package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class SessionLog : ActiveUser() {

    lateinit var response: SessionLogResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_hive_country)
        jsonBody.put(HiveKeys.KEY_server_id)
        jsonBody.put(HiveKeys.KEY_sessions)
        jsonBody.put(HiveKeys.KEY_timezone)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.sessionLog
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SessionLogResponse(coreResponse)
    }

    class SessionLogResponse(coreResponse: Response) : ActiveUserResponse(coreResponse) {

        /**
         * The defaults (time 0, count 1) stay in place when the reply failed, has no config
         * object, or lacks either key.
         */
        var session_max_time: Int = 0
        var session_max_num: Int = 1

        init {
            if (isSuccess) {
                try {
                    contentJSONObject.optJSONObject("config")?.let {
                        // Each value is read separately, so config {"session_max_num":5} gives
                        // count 5 and time 0.
                        session_max_num = it.optInt("session_max_num", 1)
                        session_max_time = it.optInt("session_max_time", 0)
                    }
                } catch (e: Exception) {
                    // A parse failure marks the reply as failed with errno -1. The limits keep
                    // whatever values were set before the throw.
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }
    }

}
