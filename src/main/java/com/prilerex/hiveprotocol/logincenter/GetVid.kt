/*
 * Asks the login center for the vid list matching a set of uids, and parses that list from the
 * decrypted reply. The flow matches GetUid: toCoreRequest sets the URL before LoginCenter
 * serialises and encrypts the body. toResponse builds GetVidResponse only after the base class has
 * decrypted the reply and read errno.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class GetVid : LoginCenter() {
    lateinit var response : GetVidResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.getVid
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetVidResponse(coreResponse)
    }

    class GetVidResponse(coreResponse : Response) : LoginCenterResponse(coreResponse) {
        /**
         * Declared above the init block so that it is initialised before the loop adds to it.
         */
        val vidList = mutableListOf<String>()

        init {
            if (isSuccess) {
                try {
                    val array = contentJSONObject.optJSONArray("vid_list")
                    if (array != null) {
                        val dim = array.length()
                        if (dim > 0) {
                            for (i in 0 until dim) {
                                val vid = array.optString(i)
                                vidList.add(vid)
                            }
                        }
                    }
                } catch (e : Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // Setting errno to -1 makes isSuccess false, so callers see a failed response,
                    // and vidList may still hold the entries added before the exception.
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
        jsonBody.put(HiveKeys.KEY_uid_list)
    }
}
