/*
 * Sends the device-modify request with appid, player_id, seq and device_name keys, and wraps the
 * reply in a DeviceModifyResponse that adds no fields to AuthV4Response.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class DeviceModify : AuthV4() {
    class DeviceModifyResponse(coreResponse: Response) :
        AuthV4Response(coreResponse)

    lateinit var response: DeviceModifyResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_seq)
        jsonBody.put(HiveKeys.KEY_device_name)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.deviceModify
        return super.toCoreRequest()
    }

    /**
     * The base handler runs first, then response is assigned; because response is lateinit,
     * reading it before this runs throws.
     */
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        this.response = DeviceModifyResponse(coreResponse)
    }
}
