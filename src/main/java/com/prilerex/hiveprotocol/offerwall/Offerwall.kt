/*
 * Shared base for the offerwall requests: subclasses fill jsonBody and set the URL, and this class
 * serializes the body and parses the error fields that every reply shares.
 */
package com.prilerex.hiveprotocol.offerwall

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

open class Offerwall : ProtocolRequest() {

    override fun toCoreRequest(): Request {
        // putCI runs first so that whatever it adds to jsonBody is part of the serialized bytes;
        // edits made to jsonBody after this call never reach this body.
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    /**
     * Left empty so that subclasses can call super and then build their own response type.
     */
    override fun toResponse(coreResponse: Response) {}
    open class OfferwallResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        /**
         * Only an error code of 0 counts; a failed core response or a parse exception leaves error
         * at -1, so this is false.
         */
        override val isSuccess: Boolean get() {
            return this.error == 0
        }
        /**
         * This is declared above the init block, and Kotlin runs initializers in text order, so
         * this default is set before parsing and the parsed value is not overwritten.
         */
        var error: Int = -1
        var errormsg: String? = null
        init {
            try {
                if (coreResponse.isSuccess) {
                    contentJSONObject.apply {
                        // A throw here, such as from getInt, lands in the catch below, which
                        // resets error to -1 and keeps the exception message in errormsg.
                        error = getInt("error")
                        errormsg = optString("errormsg")
                    }
                }
            } catch (e :Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                error = -1
                errormsg = "[Exception] ${e.message}"
            }
        }
    }

}
