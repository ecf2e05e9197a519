package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/**
 * news/log-open-banner
 */
class NewsLogOpenBanner : PromotionV2() {

    /**
     * Only set once toResponse has run; reading it earlier throws.
     */
    lateinit var response: NewsLogOpenBannerResponse
        private set

    override fun toCoreRequest(): Request {
        // Set before super.toCoreRequest(), which serializes the body into the request.
        coreRequest.url = UrlManager.PromotionV2.newsLogOpenBanner
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = NewsLogOpenBannerResponse(coreResponse)
    }

    /**
     * constructor(coreResponse: Response): Request to ProtocolResponse.NewsLogOpenBannerResponse.
     * success: return true if received result_code = 200. (see more detail result_code by PromotionV2's status)
     * @property resultCode: original result_code in JSON. (can get when parsing PromotionV2Response success only)
     * @property resultMessage: original result_message in JSON. (can get when parsing PromotionV2Response success only)
     *
     * this property can get when success only(result_code == 200).
     * @method No Content
     */
    class NewsLogOpenBannerResponse(coreResponse: Response) : PromotionV2Response(coreResponse)
}
