/*
 * Sends image data with the player's profile name to the file upload endpoint through the
 * inherited encrypted exchange, along with app, device, OS, SDK, country, language and idp keys.
 * Unlike Upload, it carries image_data instead of profile_img.
 */
package com.prilerex.hiveprotocol.profileapi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class UploadFile : ProfileApi() {
    class UploadFileResponse(coreResponse: Response) : ProfileApiResponse(coreResponse)

    lateinit var response: UploadFileResponse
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
        put(jsonBody, HiveKeys.KEY_profile_name)
        // The image data is part of the same JSON body, so it is signed, AES-encrypted and
        // Base64-encoded with the other fields.
        put(jsonBody, HiveKeys.KEY_image_data)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ProfileApi.uploadFile
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = UploadFileResponse(coreResponse)
    }
}
