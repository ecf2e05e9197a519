/*
 * Builds the device-set-user request and parses its reply into a DeviceSetUserResponse that
 * exposes seq and deviceKey. The body carries the same phone and signature keys as
 * DeviceModifyUser plus device_key, os, device_model and device_name. Keys are added at
 * construction, the endpoint is set in toCoreRequest, and toResponse fills response after the base
 * handling.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class DeviceSetUser : AuthV4() {
    class DeviceSetUserResponse(coreResponse: Response) :
        AuthV4Response(coreResponse) {
        var seq = ""
        var deviceKey = ""
        var data: JSONObject? = null
        /**
         * Only a successful reply is parsed. An absent "data" object keeps seq and deviceKey
         * empty, and {"device_key":"k"} gives deviceKey "k" with seq "".
         */
        init {
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONObject("data")
                    data?.let {
                        seq = it.optString("seq")
                        deviceKey = it.optString("device_key")
                    }
                } catch (e: Exception) {
                    // Any exception while reading the content is logged as a warning and recorded
                    // as resultCode -1 with an "[Exception]" message.
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    lateinit var response: DeviceSetUserResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_phone_number)
        jsonBody.put(HiveKeys.KEY_phone_code)
        jsonBody.put(HiveKeys.KEY_signature)
        jsonBody.put(HiveKeys.KEY_device_key)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_device_model)
        jsonBody.put(HiveKeys.KEY_device_name)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.deviceSetUser
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        this.response = DeviceSetUserResponse(coreResponse)
    }
}
