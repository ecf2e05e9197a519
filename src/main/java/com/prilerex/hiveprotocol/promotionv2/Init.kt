package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

/**
 * init
 */
class Init : PromotionV2() {

    /**
     * Only set once toResponse has run; earlier reads throw.
     */
    lateinit var response: InitResponse
        private set

    init {
        // Runs in the constructor, after the base initializers, so the deeplink key is in the body
        // before any later put can change it.
        jsonBody.put(HiveKeys.KEY_deeplink)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.init
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = InitResponse(coreResponse)
    }

    /**
     * constructor(coreResponse: Response): Request to ProtocolResponse.InitResponse.
     * success: return true if received result_code = 200. (see more detail result_code by PromotionV2Status)
     * @property resultCode: original result_code in JSON. (can get when parsing PromotionV2Response success only)
     * @property resultMessage: original result_message in JSON. (can get when parsing PromotionV2Response success only)
     *
     * this property can get when success only(result_code == 200).
     * @property count: "count" value in JSON.
     * @property useCutout: whether to use cutout
     * @property webViewInfoJsonArray: JSONArray of webview information.
     */
    class InitResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        /**
         * Stays -1 unless the response succeeded and parsed.
         */
        var count = -1
        /**
         * On success a missing "use_cutout" becomes false via optBoolean; true survives only on
         * failure.
         */
        var useCutout = true
        var webViewInfoJsonArray: JSONArray? = null
        var imageList: JSONArray? = null

        init {
            if (isSuccess) {
                try {
                    contentJSONObject.run {
                        // getInt, unlike the optional reads after it, throws on a missing "count"
                        // and turns the whole response into a failure.
                        count = getInt("count")
                        useCutout = optBoolean("use_cutout")
                        webViewInfoJsonArray = optJSONArray("webview")
                        imageList = optJSONArray("image_list")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    // Any parse error marks the response failed with resultCode -1, so isSuccess
                    // returns false.
                    resultCode = -1
                    resultMessage = "[Exception] $e"
                }
            }
        }
    }
}
