/*
 * Builds the provision set-info request. Its init step adds app, locale, player, server, SDK,
 * agreement, device and download keys to jsonBody, and the request targets the add-set-info URL.
 * Unlike AddDownload, it carries player_id and server_id but no OS or app-version keys.
 */
package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class AddSetInfo : Provision() {
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_hive_country)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_server_id)
        jsonBody.put(HiveKeys.KEY_sdk_version)
        jsonBody.put(HiveKeys.KEY_agreement)
        jsonBody.put(HiveKeys.KEY_device)
        jsonBody.put(HiveKeys.KEY_download)
        jsonBody.put(HiveKeys.KEY_hive_certification_key)
    }

    class AddSetInfoResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.addSetInfo
        return super.toCoreRequest()
    }

    /**
     * This is lateinit and filled by toResponse. It is unavailable until a reply has been
     * processed.
     */
    lateinit var response : AddSetInfoResponse
    private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AddSetInfoResponse(coreResponse)
    }
}
