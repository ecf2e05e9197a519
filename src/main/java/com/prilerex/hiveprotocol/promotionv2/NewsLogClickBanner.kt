/*
 * Sends a click log for a news banner and parses the click tail and click id from the reply.
 * toCoreRequest sets the URL and lets PromotionV2 fill and encode the body; toResponse wraps the
 * reply in NewsLogClickBannerResponse, which reads its fields only when result_code is 200.
 */
package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/**
 * news/log-click-banner
 */
class NewsLogClickBanner : PromotionV2() {

    /**
     * Set only by toResponse, so reading it earlier throws.
     */
    lateinit var response: NewsLogClickBannerResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.newsLogClickBanner
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = NewsLogClickBannerResponse(coreResponse)
    }

    class NewsLogClickBannerResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        var tail = ""
        var id = 0

        init {
            if (isSuccess) {
                // getString and getInt throw on a missing key, so a reply without click_id keeps
                // the parsed tail but sets resultCode to -1, making isSuccess false.
                try {
                    tail = contentJSONObject.getString("click_tail")
                    id = contentJSONObject.getInt("click_id")

                } catch (e: Exception) {
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    resultCode = -1
                    resultMessage = "[Exception] $e"
                }
            }
        }
    }
}
