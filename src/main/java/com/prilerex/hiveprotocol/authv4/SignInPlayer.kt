/*
 * Builds the player sign-in call. Construction adds device, locale, agreement and player keys to
 * jsonBody, toCoreRequest aims the request at the sign-in endpoint, and toResponse wraps the
 * reply. The data array and the age-gate flag are parsed only when the base response reports
 * success.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject

class SignInPlayer : AuthV4() {
    /**
     * Set only by toResponse, so reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: SignInPlayerResponse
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
        jsonBody.put(HiveKeys.KEY_player_id)
    }

    override fun toCoreRequest(): Request {
        // Set before delegating so that the base class builds its request for this endpoint.
        coreRequest.url = UrlManager.AuthV4.signInPlayer
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SignInPlayerResponse(coreResponse)
    }

    class SignInPlayerResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        var data: JSONArray? = null
        var ageGateU13: Boolean = false

        init {
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONArray("data")
                    val policy: JSONObject? = contentJSONObject.optJSONObject("policy")
                    // Stays false when policy or its age_gate_u13 entry is missing.
                    ageGateU13 = policy?.optBoolean("age_gate_u13", false) ?: false
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // A parse failure turns the response into a failure with code -1 instead of
                    // propagating.
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }
}
