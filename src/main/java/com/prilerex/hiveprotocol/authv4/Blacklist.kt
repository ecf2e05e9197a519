/*
 * Sends the device identity fields plus the player id to the AuthV4 blacklist endpoint, through
 * the same signed, encrypted AuthV4 path. BlacklistResponse adds nothing to AuthV4Response, so
 * callers read block details by calling setBlacklistData on it once toResponse has run.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.HiveKeys.KEY_appid
import com.prilerex.hivecore.HiveKeys.KEY_country
import com.prilerex.hivecore.HiveKeys.KEY_device_model
import com.prilerex.hivecore.HiveKeys.KEY_did
import com.prilerex.hivecore.HiveKeys.KEY_game_language
import com.prilerex.hivecore.HiveKeys.KEY_os
import com.prilerex.hivecore.HiveKeys.KEY_os_api_level
import com.prilerex.hivecore.HiveKeys.KEY_os_version
import com.prilerex.hivecore.HiveKeys.KEY_player_id
import com.prilerex.hivecore.HiveKeys.KEY_sdk_version
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Blacklist: AuthV4()
{
    class BlacklistResponse(coreResponse: Response) : AuthV4Response(coreResponse)
    {

    }
    lateinit var response: BlacklistResponse
        private set

    /**
     * Unlike the IdP requests, this body carries the player id and no agreement key.
     */
    init
    {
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
            put(KEY_player_id)
        }
    }

    override fun toCoreRequest(): Request
    {
        coreRequest.url = UrlManager.AuthV4.blacklist
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response)
    {
        super.toResponse(coreResponse)
        // Replaces response on every call, so block fields parsed from an earlier reply are lost.
        response = BlacklistResponse(coreResponse)
    }
}
