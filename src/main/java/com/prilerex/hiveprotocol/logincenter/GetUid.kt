/*
 * Asks the login center for the uid list tied to a vid and session key, and parses that list from
 * the decrypted reply. toCoreRequest sets the URL and then hands off to LoginCenter, which
 * serialises and encrypts the body. toResponse builds GetUidResponse, whose constructor first runs
 * the base decryption and errno parsing.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class GetUid : LoginCenter() {
    /**
     * Assigned only in toResponse; reading it before then throws because it is lateinit.
     */
    lateinit var response : GetUidResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.getUid
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetUidResponse(coreResponse)
    }

    class GetUidResponse(coreResponse : Response) : LoginCenterResponse(coreResponse) {
        val uidList = mutableListOf<String>()

        init {
            // This block runs after the base init, so isSuccess already reflects the parsed errno
            // (0 or 2300); on any other errno, uidList stays empty.
            if (isSuccess) {
                try {
                    val array = contentJSONObject.optJSONArray("uid_list")
                    if (array != null) {
                        val dim = array.length()
                        if (dim > 0) {
                            for (i in 0 until dim) {
                                val uid = array.optString(i)
                                uidList.add(uid)
                            }
                        }
                    }
                } catch (e : Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }
    }

    init {
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_sessionkey)
        jsonBody.put(HiveKeys.KEY_platform)
        jsonBody.put(HiveKeys.KEY_vid_list)
    }
}
