/*
 * Builds the init request: its init appends five keys after the base ones, toCoreRequest sets the
 * URL and lets IapV1 serialize the body, and toResponse parses the reply as an InitResponse.
 */
package com.prilerex.hiveprotocol.iapv1

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Init : IapV1() {

    class InitResponse(coreResponse: Response) : IapV1Response(coreResponse)
    lateinit var response: InitResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_market)
        jsonBody.put(HiveKeys.KEY_uid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_hive_country)
        jsonBody.put(HiveKeys.KEY_api_ver)
    }


    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV1.init
        return super.toCoreRequest()
    }

    /**
     * Must run before response is read, since the lateinit property is set only here.
     */
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = InitResponse(coreResponse)
    }

}
