/*
 * Sends the IapV4 signature request after setting the signature URL, using only the body and
 * parsing the base class provides; the reply is wrapped in SignatureResponse, which adds no
 * fields.
 */
package com.prilerex.hiveprotocol.iapv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class Signature : IapV4() {

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV4.signature
        return super.toCoreRequest()
    }

    class SignatureResponse(coreResponse: Response) : IapV4Response(coreResponse)

    lateinit var response: SignatureResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SignatureResponse(coreResponse)
    }
}
