/*
 * Base request for the promotion endpoints. toCoreRequest makes sure the JSON body holds a user
 * object passed through putCI, encodes the body as UTF-8, then defers to ProtocolRequest.
 * Subclasses set their URL and call super. PromotionV2Response reads result_code and
 * result_message for every subclass response.
 */
package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse
import org.json.JSONObject

open class PromotionV2 : ProtocolRequest() {

    override fun toCoreRequest(): Request {
        // An existing user object is replaced by putCI's result. If putCI returns null, or the
        // entry is not an object, the body is left as is.
        if (jsonBody.has(HiveKeys.KEY_user.value)) {
            jsonBody.optJSONObject(HiveKeys.KEY_user.value)?.let {
                putCI(it)?.let { jsonObject ->
                    jsonBody.put(HiveKeys.KEY_user, jsonObject)
                }
            }
        } else
            jsonBody.put(HiveKeys.KEY_user, putCI(JSONObject()))

        // This runs after the user entry is settled, so the encoded bytes include it.
        coreRequest.run {
            body = jsonBody.toString().toByteArray(Charsets.UTF_8)
        }

        return super.toCoreRequest()
    }

    /**
     * Left empty because each subclass builds its own response after calling super.
     */
    override fun toResponse(coreResponse: Response) {}

    open class PromotionV2Response(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var resultCode = -1

        var resultMessage = ""

        /**
         * Fields are read only when the transport succeeded; otherwise resultCode stays -1. A
         * missing result_code makes getInt throw, which also yields -1.
         */
        init {
            try {
                if (coreResponse.isSuccess) {
                    contentJSONObject.run {
                        resultCode = getInt("result_code")
                        resultMessage = optString("result_message")
                    }
                }
            } catch (e: Exception) {
                Logger.protocolLog("$e", Logger.LogType.Warning)
                resultCode = -1
                resultMessage = "[Exception] $e"
            }
        }

        /**
         * Subclasses may override this, as CpiResponse does to accept 0.
         */
        override val isSuccess: Boolean get() = resultCode == 200
    }
}
