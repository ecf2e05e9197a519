/*
 * Asks the provision endpoint whether remote logging is verified and how many minutes remain. The
 * init block adds the body fields, toCoreRequest sets the URL and hands off to Provision for
 * signing and encryption, and toResponse builds the typed response, which must run before response
 * is read since it is lateinit.
 */
package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class VerifyRemoteLogging : Provision() {
    lateinit var response: VerifyRemoteLoggingResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_token)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_hive_certification_key)
    }

    override fun toCoreRequest(): Request {
        super.coreRequest.url = UrlManager.Provision.verifyRemoteLogging
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = VerifyRemoteLoggingResponse(coreResponse)
    }

    class VerifyRemoteLoggingResponse(coreResponse: Response) :
        ProvisionResponse(coreResponse) {
        /**
         * Both keep their defaults when data is absent, and optBoolean and optInt give false and 0
         * for missing keys.
         */
        var verify = false
        var remainMinutes = 0

        init {
            // Only parsed once the base class has seen result_code 0.
            if (isSuccess) {
                try {
                    val jDataObject: JSONObject? =
                        contentJSONObject!!.optJSONObject("data")
                    if (jDataObject != null) {
                        verify = jDataObject.optBoolean("verify")
                        remainMinutes = jDataObject.optInt("remain_minutes")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }
}
