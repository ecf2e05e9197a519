package com.prilerex.hiveprotocol.pushv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/**
 * push/2/tokens: registers the device push token with its identifiers, agreement and app.
 */
class Tokens : PushV4() {
    class TokensResponse(coreResponse: Response) : PushV4Response(coreResponse)

    lateinit var response: TokensResponse
        private set

    override fun toCoreRequest(): Request {
        // Set before PushV4 serialises the body, so the token registration reaches the tokens
        // path.
        coreRequest.url = UrlManager.PushV4.tokens
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Lateinit; reading it earlier throws.
        response = TokensResponse(coreResponse)
    }
}
