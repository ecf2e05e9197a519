/*
 * Sends the device-modify-user request, whose body carries appid, player_id, phone_number,
 * phone_code and signature keys, and wraps the reply in a DeviceModifyUserResponse with no extra
 * fields.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class DeviceModifyUser : AuthV4() {
    class DeviceModifyUserResponse(coreResponse: Response) :
        AuthV4Response(coreResponse)

    lateinit var response: DeviceModifyUserResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_phone_number)
        jsonBody.put(HiveKeys.KEY_phone_code)
        jsonBody.put(HiveKeys.KEY_signature)
    }

    /**
     * The URL is set on coreRequest before calling the base builder, which returns the Request to
     * send.
     */
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.deviceModifyUser
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        this.response = DeviceModifyUserResponse(coreResponse)
    }
}
