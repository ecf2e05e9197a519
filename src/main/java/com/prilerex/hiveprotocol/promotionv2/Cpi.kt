package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.UrlManager

/**
 * cpi
 */
class Cpi : PromotionV2() {

    /**
     * Only set once toResponse has run; earlier reads throw.
     */
    lateinit var response: CpiResponse
        private set

    override fun toCoreRequest(): Request {
        // Adds CI fields at the top level of the body, on top of those the base class puts under
        // "user".
        putCI(jsonBody)
        coreRequest.url = UrlManager.PromotionV2.cpi

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = CpiResponse(coreResponse)
    }

    /**
     * constructor(coreResponse: Response): Request to ProtocolResponse.CpiResponse.
     * success: return true if received result_code = 0. (see more detail result_code by PromotionV2's status)
     * @property resultCode     : original result_code in JSON. (can get when parsing PromotionV2Response success only)
     * @property resultMessage  : original result_message in JSON. (can get when parsing PromotionV2Response success only)
     */
    class CpiResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {

        /**
         * This endpoint reports success as 0, not the 200 the base class checks, so callers must
         * not compare resultCode to 200 here.
         */
        override val isSuccess: Boolean get() = resultCode == 0

    }
}
