/*
 * Builds the AuthV4 connect request and parses its reply. The init block lists the body keys.
 * toCoreRequest points the shared coreRequest at the connect endpoint, then returns what the base
 * class builds. toResponse runs the base handling first and then wraps the same core Response in
 * ConnectResponse, which fills the response property.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class Connect() : AuthV4() {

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
        put(jsonBody,HiveKeys.KEY_player_id)
        put(jsonBody,HiveKeys.KEY_idp_user_id)
        put(jsonBody,HiveKeys.KEY_idp_id)
        put(jsonBody,HiveKeys.KEY_idp_token)
        put(jsonBody,HiveKeys.KEY_public_key_url)
        put(jsonBody,HiveKeys.KEY_signature)
        put(jsonBody,HiveKeys.KEY_salt)
        put(jsonBody,HiveKeys.KEY_timestamp)
        put(jsonBody,HiveKeys.KEY_bundle_id)

    }

    /**
     * Set only inside toResponse, so reading it before a reply has been handled throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: ConnectResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.connect
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ConnectResponse(coreResponse)
    }

    class ConnectResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        var data: JSONObject? = null

        /**
         * Unlike the sibling responses, data is read without checking isSuccess. A missing or
         * non-object data leaves it null, and an exception turns the result into code -1 with an
         * "[Exception] " message.
         */
        init {
            try {
                data = contentJSONObject.optJSONObject("data")
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                resultCode = -1
                resultMsg = "[Exception] $e"
            }

        }
    }
}
