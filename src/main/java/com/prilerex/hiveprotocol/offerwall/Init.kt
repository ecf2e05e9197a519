/*
 * Builds the offerwall init request and wraps its reply. Construction registers fourteen keys on
 * jsonBody. toCoreRequest sets the URL, and Offerwall.toCoreRequest then serializes jsonBody into
 * the body, so every key must be in place before that call. toResponse turns the reply into
 * InitResponse, whose isSuccess follows the error field that OfferwallResponse reads.
 */
package com.prilerex.hiveprotocol.offerwall

import com.prilerex.hivecore.HiveKeys.*
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Init : Offerwall() {
    init {
        put(jsonBody, KEY_oq_appid                      )
        put(jsonBody, KEY_oq_did                        )
        // Of the three offerwall requests here, only Init and Reward register the advertising-id
        // and ad-tracking keys.
        put(jsonBody, KEY_oq_advertising_id             )
        put(jsonBody, KEY_oq_is_limit_ad_tracking       )
        put(jsonBody, KEY_oq_uid                        )
        put(jsonBody, KEY_oq_vid                        )
        put(jsonBody, KEY_oq_mac                        )
        put(jsonBody, KEY_oq_devicetype                 )

        put(jsonBody, KEY_oq_lan                        )
        put(jsonBody, KEY_oq_con                        )
        put(jsonBody, KEY_oq_osver                      )
        put(jsonBody, KEY_oq_libver                     )
        put(jsonBody, KEY_oq_appver                     )
        put(jsonBody, KEY_oq_appvercode                 )
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Offerwall.init
        return super.toCoreRequest()
    }

    class InitResponse(coreResponse: Response): OfferwallResponse(coreResponse) {

    }
    /**
     * Only toResponse sets this; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var response: InitResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = InitResponse(coreResponse)
    }
}
