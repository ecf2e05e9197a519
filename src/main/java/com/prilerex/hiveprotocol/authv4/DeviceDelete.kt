/*
 * Removes one device entry for a player, selected by seq, and keeps the reply as a
 * DeviceDeleteResponse once toResponse has run.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class DeviceDelete : AuthV4() {

    init {
        put(jsonBody,HiveKeys.KEY_appid)
        put(jsonBody,HiveKeys.KEY_player_id)
        // seq names the entry to remove; DeviceAddResponse reads a value under the same name.
        put(jsonBody,HiveKeys.KEY_seq)
    }

    lateinit var response: DeviceDeleteResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.deviceDelete
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceDeleteResponse(coreResponse)
    }

    /**
     * Adds no fields of its own, so the outcome comes only from what AuthV4Response exposes.
     */
    class DeviceDeleteResponse(coreResponse: Response) : AuthV4Response(coreResponse)
}
