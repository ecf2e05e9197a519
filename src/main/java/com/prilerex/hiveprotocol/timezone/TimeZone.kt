/*
 * Base request for timezone endpoints: it serialises jsonBody as the request bytes before the
 * ProtocolRequest step. ProvisionResponse turns result_code and result_message into fields that
 * subclasses check in their own init.
 */
package com.prilerex.hiveprotocol.timezone

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

open class TimeZone: ProtocolRequest() {

    internal override fun toCoreRequest(): Request {
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: Response) {}

    open class ProvisionResponse(coreResponse: Response): ProtocolResponse(coreResponse) {
        var resultCode = -1
        var resultMessge = ""

        init {
            if (coreResponse.isSuccess) {
                try {
                    // getInt throws when result_code is missing, and the catch turns that into -1
                    // with the exception text.
                    resultCode = contentJSONObject.getInt("result_code")
                    resultMessge = contentJSONObject.optString("result_message")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)

                    resultCode = -1
                    resultMessge = "[Exception] $e"
                }
            }
        }

        override val isSuccess: Boolean get() {
            // Only result_code 0 counts, so a transport success carrying result_code 5 still reads
            // as failure.
            return resultCode == 0
        }
    }
}
