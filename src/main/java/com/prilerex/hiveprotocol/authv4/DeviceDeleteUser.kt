/*
 * Sends a device-delete-user request carrying appid, player_id and signature, with no seq as
 * DeviceDelete sends. It stores the reply as a DeviceDeleteUserResponse once toResponse has run.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class DeviceDeleteUser : AuthV4() {

    init {
        put(jsonBody,HiveKeys.KEY_appid)
        put(jsonBody,HiveKeys.KEY_player_id)
        put(jsonBody,HiveKeys.KEY_signature)
    }

    lateinit var response: DeviceDeleteUserResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.deviceDeleteUser
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceDeleteUserResponse(coreResponse)
    }

    /**
     * Declares no fields of its own, so callers read the outcome through what AuthV4Response
     * exposes.
     */
    class DeviceDeleteUserResponse(coreResponse: Response) : AuthV4Response(coreResponse)


}
