/*
 * Builds a request that sends the app and device identity fields to the AuthCP IdP endpoint, and
 * wraps the reply. The constructor fills jsonBody, and toCoreRequest sets the URL and then hands
 * off to AuthV4 for signing and encryption. toResponse must run before response is read.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.HiveKeys.KEY_agreement
import com.prilerex.hivecore.HiveKeys.KEY_appid
import com.prilerex.hivecore.HiveKeys.KEY_country
import com.prilerex.hivecore.HiveKeys.KEY_device_model
import com.prilerex.hivecore.HiveKeys.KEY_did
import com.prilerex.hivecore.HiveKeys.KEY_game_language
import com.prilerex.hivecore.HiveKeys.KEY_os
import com.prilerex.hivecore.HiveKeys.KEY_os_api_level
import com.prilerex.hivecore.HiveKeys.KEY_os_version
import com.prilerex.hivecore.HiveKeys.KEY_sdk_version
import com.prilerex.hivecore.Logger.LogType
import com.prilerex.hivecore.Logger.protocolLog
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class AuthIdp : AuthV4()
{
    class IdpResponse(coreResponse: Response) : AuthV4Response(coreResponse)
    {
        /**
         * Null unless the reply succeeded and its content holds a "data" JSON object;
         * optJSONObject gives null when the key is missing or is not an object.
         */
        var data: JSONObject? = null
        init
        {
            if (isSuccess)
            {
                // If reading the content throws, the exception is logged and resultCode is forced
                // to -1, so isSuccess turns false.
                try { data = contentJSONObject.optJSONObject("data") }
                catch (e: Exception) { protocolLog(e.toString(), LogType.Warning); resultCode = -1; resultMsg = "[Exception] $e"; }
            }
        }
    }

    /**
     * lateinit: reading it before toResponse has run throws.
     */
    lateinit var response: IdpResponse
        private set

    init
    {
        // core request parameters
        with (jsonBody)
        {
            put(KEY_appid)
            put(KEY_did)
            put(KEY_sdk_version)
            put(KEY_os_version)
            put(KEY_os_api_level)
            put(KEY_os)
            put(KEY_device_model)
            put(KEY_country)
            put(KEY_game_language)
            put(KEY_agreement)
        }
    }

    override fun toCoreRequest(): Request
    {
        coreRequest.url = UrlManager.AuthCP.authIdp
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response)
    {
        super.toResponse(coreResponse)
        response = IdpResponse(coreResponse)
    }
}
