/*
 * Sends the usual device, app and agreement keys plus idp app id, idp user id, idp id and idp
 * token keys to UrlManager.AuthV4.signInIdp and parses the reply. A successful reply yields the
 * "data" object, the "list" array nested inside it and the under-13 age-gate flag. All three
 * values are held only on the response object.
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

class SignInIdp : AuthV4() {

    /**
     * Fourteen keys: the ten from SignIn followed by the four idp keys.
     */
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
        jsonBody.put(HiveKeys.KEY_idp_appid)
        jsonBody.put(HiveKeys.KEY_idp_user_id)
        jsonBody.put(HiveKeys.KEY_idp_id)
        jsonBody.put(HiveKeys.KEY_idp_token)
    }

    /**
     * Sets the endpoint, then hands the rest of request building to the base class.
     */
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.signInIdp
        return super.toCoreRequest()
    }

    lateinit var response: SignInIdpResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SignInIdpResponse(coreResponse)
    }

    class SignInIdpResponse (coreResponse: Response) : AuthV4Response(coreResponse) {

        /**
         * Read from data.list, not from the top level of the content.
         */
        var list: JSONArray? = null
        var data: JSONObject? = null
        var ageGateU13 : Boolean = false

        init {
            if (isSuccess) {
                try {
                    // apply reads list from the nested object and returns it, so also can store
                    // the same object in data. With no "data" object, both list and data stay
                    // null.
                    contentJSONObject.optJSONObject("data")?.apply {
                        list = optJSONArray("list")
                    }.also {
                        data = it
                    }
                    // Same false default as SignIn when policy or the flag is absent. Unlike
                    // SignIn, the value is only kept on this response.
                    ageGateU13 = contentJSONObject.optJSONObject("policy")?.optBoolean("age_gate_u13", false) ?: false
                } catch (e: Exception) {
                    // Values assigned before the exception, such as data and list, stay in place,
                    // while resultCode becomes -1 and resultMsg holds the exception text.
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

}
