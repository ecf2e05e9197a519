/*
 * Builds the did request in the ActiveUser family. The init block fills jsonBody with device and
 * locale keys, and toCoreRequest sets the getDid URL. toResponse keeps the reply as a
 * GetDidResponse, which adds no parsing of its own.
 */
package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class GetDid : ActiveUser() {

    lateinit var response: GetDidResponse
        private set
    class GetDidResponse(coreResponse: Response) : ActiveUser.ActiveUserResponse(coreResponse)
    /**
     * Unlike the other requests here, this body sends device keys such as advertising_id,
     * android_id, emulator and hacking, and it has no did key.
     */
    init {
        jsonBody.put(HiveKeys.KEY_advertising_id)
        jsonBody.put(HiveKeys.KEY_android_id)
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_appversion)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_device)
        jsonBody.put(HiveKeys.KEY_emulator)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_hacking)
        jsonBody.put(HiveKeys.KEY_hive_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_mdn)
        jsonBody.put(HiveKeys.KEY_os_api_level)
        jsonBody.put(HiveKeys.KEY_osversion)
        jsonBody.put(HiveKeys.KEY_platform)
        jsonBody.put(HiveKeys.KEY_server_id)
        jsonBody.put(HiveKeys.KEY_timezone)
        jsonBody.put(HiveKeys.KEY_vendor_id)
        jsonBody.put(HiveKeys.KEY_zone)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.getDid
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // The base toResponse runs first, and only then is response set; before that the lateinit
        // field cannot be read.
        super.toResponse(coreResponse)
        response = GetDidResponse(coreResponse)
    }
}
