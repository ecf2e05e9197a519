/*
 * Registers a device key for a player and reads back the stored entry. The body keys are listed in
 * init, and toCoreRequest aims coreRequest at the device-add endpoint. toResponse runs the base
 * handling before DeviceAddResponse extracts seq and device_key from data.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class DeviceAdd : AuthV4() {

    init {
        put(jsonBody, HiveKeys.KEY_appid)
        put(jsonBody, HiveKeys.KEY_player_id)
        put(jsonBody, HiveKeys.KEY_signature)
        put(jsonBody, HiveKeys.KEY_device_key)
        put(jsonBody, HiveKeys.KEY_os)
        put(jsonBody, HiveKeys.KEY_device_model)
        put(jsonBody, HiveKeys.KEY_device_name)
    }

    lateinit var response: DeviceAddResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.deviceAdd
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceAddResponse(coreResponse)
    }

    class DeviceAddResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        var seq: String = ""
        var deviceKey: String = ""
        var data: JSONObject? = null

        init {
            // Fields are parsed only on success; otherwise seq and deviceKey stay empty and data
            // stays null.
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONObject("data")
                    if (data != null) {
                        // optString yields an empty string for an absent key, so a data of
                        // {"seq":"7"} gives seq "7" and deviceKey "".
                        seq = data?.optString("seq") ?: ""
                        deviceKey = data?.optString("device_key") ?: ""
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

}
