/*
 * Sends a repayment verification. It adds receipt, price, currency, request and refund keys after
 * the shared IapV4Verify keys and sets the repayment URL. The reply is wrapped in
 * VerifyRepaymentResponse, which adds nothing to IapV4VerifyResponse.
 */
package com.prilerex.hiveprotocol.iapv4verify

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class VerifyRepayment : IapV4Verify() {

    init {
        jsonBody.put(HiveKeys.KEY_hiveiap_receipt)
        jsonBody.put(HiveKeys.KEY_price)
        jsonBody.put(HiveKeys.KEY_currency)
        jsonBody.put(HiveKeys.KEY_request_type)
        jsonBody.put(HiveKeys.KEY_receipt_level)
        jsonBody.put(HiveKeys.KEY_request_time_ms)
        jsonBody.put(HiveKeys.KEY_refund_idx)
    }

    /**
     * The URL is set first, so it is already on coreRequest when IapV4Verify serializes the body
     * and passes on to ProtocolRequest.
     */
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV4Verify.verifyRepayment
        return super.toCoreRequest()
    }

    class VerifyRepaymentResponse(coreResponse: Response) : IapV4VerifyResponse(coreResponse)

    lateinit var response: VerifyRepaymentResponse
        private set

    override fun toResponse(coreResponse: Response) {
        // This super call reaches IapV4Verify.toResponse, whose body is empty.
        super.toResponse(coreResponse)
        response = VerifyRepaymentResponse(coreResponse)
    }
}
