package com.prilerex.hiveprotocol.pushv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/**
 * push/agreement/info: the stored push agreement of the user, from "agreement" ("notice", "night": 1 agreed).
 */
class AgreementInfo : PushV4() {
    class AgreementInfoResponse(coreResponse: Response) : PushV4Response(coreResponse) {
        /**
         * Null when "agreement" is missing or not an object; both fields then read 0.
         */
        private val agreement = contentJSONObject.optJSONObject(HiveKeys.KEY_agreement.value)
        /**
         * optInt also gives 0 for a missing or non-numeric field, so 0 covers an absent value as
         * well as not agreed.
         */
        val agreementNotice: Int = agreement?.optInt(HiveKeys.KEY_notice.value) ?: 0
        val agreementNight: Int = agreement?.optInt(HiveKeys.KEY_night.value) ?: 0
    }

    lateinit var response: AgreementInfoResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PushV4.agreementInfo
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AgreementInfoResponse(coreResponse)
    }
}
