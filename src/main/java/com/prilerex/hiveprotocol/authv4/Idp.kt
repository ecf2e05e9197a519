/*
 * Sends the device and app details plus an agreement key to UrlManager.AuthV4.idp and parses the
 * reply into an IdpResponse. Once the base class has read the response, a successful reply yields
 * the "data" array and the under-13 age-gate flag. That flag is also written to the shared
 * Configuration, so handling this reply changes state beyond the response object.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class Idp : AuthV4() {

    /**
     * Uninitialized until toResponse has run.
     */
    lateinit var response: IdpResponse
        private set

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
        coreRequest.url = UrlManager.AuthV4.idp
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // Base parsing runs first, then the typed wrapper is built from the same core response.
        super.toResponse(coreResponse)
        response = IdpResponse(coreResponse)
    }

    class IdpResponse (coreResponse: Response) : AuthV4Response(coreResponse) {

        /**
         * Null when the reply failed or has no "data" array.
         */
        var data: JSONArray? = null
        var ageGateU13 : Boolean = false

        init {
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONArray("data")
                    // Falls back to false when "policy" or its "age_gate_u13" entry is missing.
                    // For example, {"policy":{"age_gate_u13":true}} gives true and {} gives false.
                    ageGateU13 = contentJSONObject.optJSONObject("policy")?.optBoolean("age_gate_u13", false) ?: false
                    Configuration.setAgeGateU13(ageGateU13)
                } catch (e: Exception) {
                    // A parse failure sets resultCode to -1 and puts the exception text in
                    // resultMsg. Fields assigned before the throw keep their values.
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }
}
