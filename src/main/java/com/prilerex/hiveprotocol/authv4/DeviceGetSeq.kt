/*
 * Builds the AuthV4 request for the device-get-seq endpoint and turns its reply into a
 * DeviceGetSeqResponse. The body keys are added once at construction. toCoreRequest points the
 * shared coreRequest at the endpoint before the base class finishes it, and toResponse must run
 * before response is read.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class DeviceGetSeq : AuthV4() {
    class DeviceGetSeqResponse(coreResponse: Response) :
        AuthV4Response(coreResponse) {
        var seq = ""
        var os = ""
        var deviceModel = ""
        var deviceName = ""
        var data: JSONObject? = null

        /**
         * Parsing runs only on success. A missing "data" object leaves all four strings empty, and
         * optString yields "" for any absent key, so {"seq":"7"} gives seq "7" and os "".
         */
        init {
            if (isSuccess) {
                try {
                    val dataObj = contentJSONObject
                    data = dataObj.optJSONObject("data")
                    data?.let {
                        seq = it.optString("seq")
                        os = it.optString("os")
                        deviceModel = it.optString("device_model")
                        deviceName = it.optString("device_name")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // A parse failure turns the result into -1 with the exception text, so callers
                    // see a failure even though the server reported success.
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    lateinit var response: DeviceGetSeqResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_device_key)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.deviceGetSeq
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        this.response = DeviceGetSeqResponse(coreResponse)
    }
}
