/*
 * Base for the iapv2 requests, mirroring IapV1 with a larger shared key set and a result_msg
 * field. Its init fills jsonBody before any subclass init adds keys; subclasses set the URL, then
 * call toCoreRequest here, which serializes the body and goes on to ProtocolRequest. Each
 * subclass's toResponse calls the empty base and then builds an IapV2Response subtype.
 */
package com.prilerex.hiveprotocol.iapv2

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

open class IapV2: ProtocolRequest() {

    open class IapV2Response(coreResponse: Response) : ProtocolResponse(coreResponse) {

        var iapV2Result = -1
        var iapV2ResultMsg: String? = null

        /**
         * True only when a result of 0 or more was read, since iapV2Result keeps -1 on transport
         * failure or a parse exception.
         */
        override val isSuccess: Boolean
            get() = iapV2Result >= 0

        init {
            try {
                if (coreResponse.isSuccess) {
                    iapV2Result = contentJSONObject.getInt("result")
                    iapV2ResultMsg = contentJSONObject.optString("result_msg")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                iapV2Result = -1;
                // Uses e.message, which can be null and then gives "[Exception] null", unlike
                // IapV1's use of the whole exception string.
                iapV2ResultMsg = "[Exception] " + e.message
            }

        }
    }

    init {
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_market_id)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_appversion)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_uid)
        jsonBody.put(HiveKeys.KEY_vid_sessionkey)
        jsonBody.put(HiveKeys.KEY_uid_sessionkey)
        jsonBody.put(HiveKeys.KEY_server_id)

        jsonBody.put(HiveKeys.KEY_device_model)
        jsonBody.put(HiveKeys.KEY_os_version)
        jsonBody.put(HiveKeys.KEY_os_api_level)

        jsonBody.put(HiveKeys.KEY_vid_type)

        jsonBody.put(HiveKeys.KEY_api_ver)
    }

    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // Override in sub-class
    }
}
