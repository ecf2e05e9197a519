/*
 * Base for the iapv1 requests, whose init adds the shared keys to jsonBody before any subclass
 * init adds its own. Subclasses set coreRequest.url and then call this toCoreRequest, which
 * serializes the body and passes on to ProtocolRequest; their toResponse calls the empty one here
 * and then builds an IapV1Response subtype.
 */
package com.prilerex.hiveprotocol.iapv1

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

open class IapV1 : ProtocolRequest() {

    open class IapV1Response(coreResponse: Response) : ProtocolResponse(coreResponse) {

        /**
         * Stays -1 unless a successful reply carries a result, so isSuccess holds only for a
         * result of 0 or above; a server result of -1 also counts as failure.
         */
        var iapV1Result = -1
        var iapV1Errormsg: String? = null

        override val isSuccess: Boolean
            get() = iapV1Result >= 0

        init {
            try {
                if (coreResponse.isSuccess) {
                    iapV1Result = contentJSONObject.getInt("result")
                    iapV1Errormsg = contentJSONObject.optString("errormsg")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                iapV1Result = -1;
                iapV1Errormsg = "[Exception] $e"
            }

        }
    }


    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_appversion)
        jsonBody.put(HiveKeys.KEY_osversion)
        jsonBody.put(HiveKeys.KEY_device)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_language)
    }

    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
    }

}
