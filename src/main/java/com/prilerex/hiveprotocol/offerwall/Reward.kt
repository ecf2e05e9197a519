/*
 * Builds the offerwall reward request and wraps its reply. Thirteen keys are registered on
 * jsonBody at construction. toCoreRequest sets the reward URL and then lets Offerwall serialize
 * the body. toResponse stores a RewardResponse whose success depends on the error code parsed by
 * OfferwallResponse.
 */
package com.prilerex.hiveprotocol.offerwall

import com.prilerex.hivecore.HiveKeys.*
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Reward : Offerwall() {
    init {
        put(jsonBody, KEY_oq_appid                      )
        put(jsonBody, KEY_oq_did                        )
        put(jsonBody, KEY_oq_advertising_id             )
        put(jsonBody, KEY_oq_is_limit_ad_tracking       )
        // Unlike Init, Reward registers no KEY_oq_vid key between uid and mac.
        put(jsonBody, KEY_oq_uid                        )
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
        coreRequest.url = UrlManager.Offerwall.reward
        return super.toCoreRequest()
    }

    class RewardResponse(coreResponse: Response): OfferwallResponse(coreResponse) {

    }
    /**
     * It is readable only after toResponse has run; any access before that throws.
     */
    lateinit var response: RewardResponse
        private set

    override fun toResponse(coreResponse: Response) {
        // super is Offerwall's empty toResponse; the parsing itself happens in the
        // OfferwallResponse constructor.
        super.toResponse(coreResponse)
        response = RewardResponse(coreResponse)
    }
}
