/*
 * Sends a custom-auth sign-in carrying client details and an agreement, then parses the reply.
 * toCoreRequest sets the endpoint on coreRequest and defers to the base class. toResponse runs the
 * base handling first and then builds CustomAuthSignInIdpResponse, which fills the response
 * property.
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

class CustomAuthSignInIdp : AuthV4() {

    init {
        put(jsonBody,HiveKeys.KEY_appid)
        put(jsonBody,HiveKeys.KEY_did)
        put(jsonBody,HiveKeys.KEY_sdk_version)
        put(jsonBody,HiveKeys.KEY_os_version)
        put(jsonBody,HiveKeys.KEY_os_api_level)
        put(jsonBody,HiveKeys.KEY_os)
        put(jsonBody,HiveKeys.KEY_device_model)
        put(jsonBody,HiveKeys.KEY_country )
        put(jsonBody,HiveKeys.KEY_game_language)
        // The custom auth key and agreement are the only body keys here that the connect request
        // does not also send.
        put(jsonBody,HiveKeys.KEY_custom_auth_key)
        put(jsonBody,HiveKeys.KEY_agreement)

    }

    lateinit var response: CustomAuthSignInIdpResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.customAuthSignInIdp
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = CustomAuthSignInIdpResponse(coreResponse)
    }


    class CustomAuthSignInIdpResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        var data: JSONObject? = null
        var list: JSONArray? = null
        var ageGateU13 = false
        init {
            // Parsing happens only for a successful result, so on failure data and list stay null
            // and ageGateU13 stays false.
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONObject("data")
                    if (data != null) {
                        // list is nested inside data, while policy is read from the top level of
                        // the content. For example,
                        // {"data":{"list":[...]},"policy":{"age_gate_u13":true}} yields a list and
                        // ageGateU13 = true.
                        list = data!!.optJSONArray("list")
                    }
                    val policy = contentJSONObject.optJSONObject("policy")
                    if (policy != null) {
                        ageGateU13 = policy.optBoolean("age_gate_u13", false)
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
