/*
 * Builds a profile lookup request on top of SocialApi and parses its reply. The constructor adds a
 * uid-list entry to the shared JSON body. toCoreRequest points the request at the profile URL and
 * then lets the base class encode the body. toResponse stores a parsed ProfileGetUserResponse, and
 * reading response before toResponse has run throws because the property is lateinit.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class ProfileGetUser: SocialApi() {
    lateinit var response: ProfileGetUserResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_uid_list)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ProfileApi.profileGetUser
        // The URL is set before delegating, so the request the base class returns already carries
        // it.
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = ProfileGetUserResponse(coreResponse)
    }

    /**
     * resultCode and dataListJsonArray stay -1 and null unless result_code is 0. When it is 0,
     * errorCode becomes 0 and replaces whatever the base constructor read from error_code.
     */
    class ProfileGetUserResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        var resultCode = -1
        var dataListJsonArray: JSONArray? = null

        init {
            // A missing result_code reads as -1, so a body without it does not take this
            // path; otherwise resultCode stays -1.
            if (contentJSONObject.optInt("result_code", -1) == 0) {
                try {
                    dataListJsonArray = contentJSONObject.optJSONArray("data")
                    resultCode = contentJSONObject.optInt("result_code")
                    errorCode = resultCode
                } catch (e : Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errorCode = -1
                    errorMsg = "[Exception] $e"
                }
            }
        }
    }
}
