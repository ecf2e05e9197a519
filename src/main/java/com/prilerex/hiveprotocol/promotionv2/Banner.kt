package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

/**
 * banner
 */
class Banner : PromotionV2() {

    /**
     * Assigned only by toResponse; reading it before a response arrives throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: BannerResponse
        private set

    override fun toCoreRequest(): Request {
        // The URL must be set before super.toCoreRequest(), which serializes the body and finishes
        // the request.
        coreRequest.url = UrlManager.PromotionV2.banner
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // Kept first so the base hook runs before the typed response is built.
        super.toResponse(coreResponse)
        response = BannerResponse(coreResponse)
    }

    /**
     * constructor(coreResponse: Response): Request to ProtocolResponse.BannerResponse.
     * success: return true if received result_code = 200. (see more detail result_code by PromotionV2's status)
     * @property resultCode     : original result_code in JSON. (can get when parsing PromotionV2Response success only)
     * @property resultMessage  : original result_message in JSON. (can get when parsing PromotionV2Response success only)
     *
     * this property can get when success only(result_code == 200).
     * @property count          : banner count
     * @property bannerJsonArray: Array of banner information.
     */
    class BannerResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {

        /**
         * Stays -1 when result_code is not 200; optInt gives 0 when "count" is absent, so 0 and -1
         * mean different things.
         */
        var count = -1
        var bannerJsonArray: JSONArray? = null

        init {
            if (isSuccess) {
                try {
                    contentJSONObject.run {
                        count = optInt("count")
                        bannerJsonArray = optJSONArray("banner")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    // A parse failure turns a success into a failure, so isSuccess then returns
                    // false.
                    resultCode = -1
                    resultMessage = "[Exception] $e"
                }

            }
        }
    }
}
