/*
 * Builds the provision add-download request. Its init step adds a fixed set of app, device,
 * locale, referrer and certification keys to jsonBody, and toCoreRequest sets the add-download
 * URL. The reply is wrapped in AddDownloadResponse with no extra parsing.
 */
package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class AddDownload : Provision() {
    init {
        // Each key goes through the single-argument put extension from hivecore, so the values
        // come from that extension and not from this class.
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_app_version)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_os_api_level)
        jsonBody.put(HiveKeys.KEY_os_version)
        jsonBody.put(HiveKeys.KEY_device_model)
        jsonBody.put(HiveKeys.KEY_hive_country)
        jsonBody.put(HiveKeys.KEY_referrer)
        jsonBody.put(HiveKeys.KEY_hive_certification_key)
    }

    class AddDownloadResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {
    }

    /**
     * This is assigned only in toResponse. Reading it earlier throws an uninitialized-property
     * error.
     */
    lateinit var response : AddDownloadResponse
    private set

    override fun toCoreRequest() : Request {
        coreRequest.url = UrlManager.Provision.addDownload
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AddDownloadResponse(coreResponse)
    }
}
