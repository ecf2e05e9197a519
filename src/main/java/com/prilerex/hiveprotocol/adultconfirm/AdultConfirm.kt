/*
 * Shared base for adult-confirmation calls. Its toCoreRequest runs jsonBody through putCI and
 * stores the serialised JSON bytes as the request body. AdultConfirmResponse reads result and
 * result_msg from the reply, and judges success by that result rather than by the transport
 * status.
 */
package com.prilerex.hiveprotocol.adultconfirm

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse
import java.util.Locale

/***
 * adult confirm common parameter class.
 */
open class AdultConfirm : ProtocolRequest() {

    override fun toCoreRequest(): Request {
        // putCI runs before toString, so whatever it adds to jsonBody ends up in the serialised
        // body.
        putCI(jsonBody)
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        /* nothing */
    }

    /***
     * common Response class for Adult confirm.
     * @property adultConfirmResult: Object with the result of the records. format: "Y" or "N"
     * @property adultConfirmResultMsg: Object string value. nullable.
     */
    open class AdultConfirmResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var adultConfirmResult: String? = null
        var adultConfirmResultMsg: String? = null

        init {
            try {
                if (coreResponse.isSuccess) {
                    adultConfirmResult = contentJSONObject.optString("result")
                    adultConfirmResultMsg = contentJSONObject.optString("result_msg")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                adultConfirmResult = null
                adultConfirmResultMsg = "[Exception] $e"
            }
        }

        /**
         * The check ignores case, so "y" or "N" give true. A null result gives false, which
         * happens when the transport failed or an exception cleared it. Any other text also gives
         * false.
         */
        override val isSuccess: Boolean
            get() = adultConfirmResult?.uppercase(Locale.US) == "Y" || adultConfirmResult?.uppercase(Locale.US) == "N"
    }
}
