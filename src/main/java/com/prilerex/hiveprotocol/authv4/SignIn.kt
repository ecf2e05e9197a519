/*
 * Sends the device and app details with an agreement key to UrlManager.AuthV4.signIn and parses
 * the reply into a SignInResponse. Its body keys match Idp's, but the response reads "data" as an
 * object rather than an array. A successful reply also stores the under-13 age-gate flag in the
 * shared Configuration, a side effect that happens while the response is being constructed.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class SignIn : AuthV4() {

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_sdk_version)
        jsonBody.put(HiveKeys.KEY_os_version)
        jsonBody.put(HiveKeys.KEY_os_api_level)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_device_model)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_agreement)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.signIn
        return super.toCoreRequest()
    }

    lateinit var response: SignInResponse
        private set

    /**
     * Must run before response is read, since the property is lateinit.
     */
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SignInResponse(coreResponse)
    }

    class SignInResponse (coreResponse: Response) : AuthV4Response(coreResponse) {

        var data: JSONObject? = null
        /**
         * Defaults to false and stays false for failed replies.
         */
        var ageGateU13 : Boolean = false

        init {
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONObject("data")
                    // A missing "policy" object or flag yields false through the null-safe chain.
                    ageGateU13 = contentJSONObject.optJSONObject("policy")?.optBoolean("age_gate_u13", false) ?: false
                    // Reached only when the reply succeeded and the earlier reads did not throw;
                    // otherwise Configuration is left as it was.
                    Configuration.setAgeGateU13(ageGateU13)
                } catch (e: Exception) {
                    // The exception is logged as a warning, and the response is marked with
                    // resultCode -1 and the exception text.
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

}
