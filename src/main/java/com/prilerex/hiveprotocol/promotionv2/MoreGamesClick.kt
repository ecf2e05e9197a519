package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

/**
 * more-games-click
 */
@Suppress("unused")
class MoreGamesClick : PromotionV2() {

    /**
     * Only set once toResponse has run; earlier reads throw.
     */
    lateinit var response: MoreGamesClickResponse
        private set

    init {
        // Added in the constructor so the button type is in the body before toCoreRequest
        // serializes it.
        jsonBody.put(HiveKeys.KEY_type_button)
    }

    override fun toCoreRequest(): Request {
        // Must precede super.toCoreRequest(), which writes the body and completes the request.
        coreRequest.url = UrlManager.PromotionV2.moreGamesClick
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MoreGamesClickResponse(coreResponse)
    }

    /**
     * constructor(coreResponse: Response): Request to ProtocolResponse.MoreGamesClickResponse.
     * success: return true if received result_code = 200. (see more detail result_code by PromotionV2's status)
     * @property resultCode: original result_code in JSON. (can get when parsing PromotionV2Response success only)
     * @property resultMessage: original result_message in JSON. (can get when parsing PromotionV2Response success only)
     *
     * this property can get when success only(result_code == 200).
     * @method No Content.
     */
    class MoreGamesClickResponse(coreResponse: Response) : PromotionV2Response(coreResponse)

    /**
     * Callback receiving the whole request, so the handler reads its response property itself.
     */
    fun interface OnResponse {
        fun onResponse(moreGamesClick: MoreGamesClick)
    }
}
