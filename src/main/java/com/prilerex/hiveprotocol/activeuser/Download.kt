/*
 * Sends the download request with device and app keys in jsonBody, and reads back a did and
 * session limits. It follows the same flow as the other ActiveUser subclasses: the URL is set
 * before ActiveUser encrypts the body. toResponse then builds a DownloadResponse, whose base
 * constructor decrypts and sets errno before its own init reads the config.
 */
package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

/**
 * @suppress
 */
internal class Download: ActiveUser() {
    /**
     * Assigned only in toResponse; reading it earlier throws.
     */
    lateinit var response: DownloadResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_advertising_id)
        jsonBody.put(HiveKeys.KEY_agreement)
        jsonBody.put(HiveKeys.KEY_android_id)
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_appversion)
        jsonBody.put(HiveKeys.KEY_bluestacks)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_device)
        jsonBody.put(HiveKeys.KEY_device_token)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_emulator)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_hacking)
        jsonBody.put(HiveKeys.KEY_hive_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_mac)
        jsonBody.put(HiveKeys.KEY_mdn)
        jsonBody.put(HiveKeys.KEY_osversion)
        jsonBody.put(HiveKeys.KEY_platform)
        jsonBody.put(HiveKeys.KEY_referrer)
        jsonBody.put(HiveKeys.KEY_server_id)
        jsonBody.put(HiveKeys.KEY_timezone)
        jsonBody.put(HiveKeys.KEY_udid)
        jsonBody.put(HiveKeys.KEY_vendor_id)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.download
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DownloadResponse(coreResponse)
    }



    // DownloadResponse
    internal class DownloadResponse(coreResponse: Response): ActiveUserResponse(coreResponse) {
        var did: String = ""
        var session_max_num: Int = 1 // Default value.
        /**
         * Stays 0 when the reply has no config or no such integer.
         */
        var session_max_time: Int = 0

        init {
            // The superclass init has already run, so isSuccess reflects the parsed errno; failed
            // replies keep the defaults.
            if(isSuccess) {
                try {
                    did = contentJSONObject.optString("did")
                    // A missing or non-object config leaves both session fields at their defaults,
                    // e.g. a reply with only did keeps 1 and 0.
                    contentJSONObject.optJSONObject("config")?.let {
                        session_max_num = it.optInt("session_max_num", 1) // Default value.
                        session_max_time = it.optInt("session_max_time", 0)
                    }

                } catch(e: Exception) {
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    // Marks the whole reply as failed, so isSuccess turns false even though errno
                    // parsed.
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }
    }
}
