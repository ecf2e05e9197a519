/*
 * Sends the player's profile image and name keys to the upload endpoint through the inherited
 * encrypted exchange. The app, device, OS, SDK, country, language and idp keys go with them.
 */
package com.prilerex.hiveprotocol.profileapi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Upload : ProfileApi() {
    class UploadResponse(coreResponse: Response) : ProfileApiResponse(coreResponse)

    lateinit var response: UploadResponse
        private  set

    init {
        put(jsonBody, HiveKeys.KEY_appid)
        put(jsonBody, HiveKeys.KEY_player_id)
        put(jsonBody, HiveKeys.KEY_did)
        put(jsonBody, HiveKeys.KEY_sdk_version)
        put(jsonBody, HiveKeys.KEY_os_version)
        put(jsonBody, HiveKeys.KEY_os_api_level)
        put(jsonBody, HiveKeys.KEY_os)
        put(jsonBody, HiveKeys.KEY_device_model)
        put(jsonBody, HiveKeys.KEY_country)
        put(jsonBody, HiveKeys.KEY_game_language)
        put(jsonBody, HiveKeys.KEY_idp_id)
        put(jsonBody, HiveKeys.KEY_profile_img)
        put(jsonBody, HiveKeys.KEY_profile_name)
    }

    override fun toCoreRequest(): Request {
        // The URL must be set before super.toCoreRequest, which encrypts the body and builds the
        // request.
        coreRequest.url = UrlManager.ProfileApi.upload
        return super.toCoreRequest()
    }

    /**
     * The base toResponse does nothing; the reply is decrypted and checked when UploadResponse is
     * built, and its isSuccess depends only on result_code.
     */
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = UploadResponse(coreResponse)
    }
}
