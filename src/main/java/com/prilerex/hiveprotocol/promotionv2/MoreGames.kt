package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/**
 * more-game
 */
class MoreGames : PromotionV2() {

    /**
     * Only set once toResponse has run; earlier reads throw.
     */
    lateinit var response: MoreGamesResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.moreGames
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MoreGamesResponse(coreResponse)
    }

    /**
     * constructor(coreResponse: Response): Request to ProtocolResponse.
     * success: return true if received result_code = 200. (see more detail result_code by PromotionV2Status)
     * @property resultCode: original result_code in JSON. (can get when parsing PromotionV2Response success only)
     * @property resultMessage: original result_message in JSON. (can get when parsing PromotionV2Response success only)
     *
     * this property can get when success only(result_code == 200).
     * @property url: click url.
     * @property labelMsg: dialog message(default = "Exit?")
     * @property labelMore: more button string(default = "more")
     * @property labelClose: close button string(default = "close")
     * @property labelCancel: cancel button string(default = "cancel")
     */
    class MoreGamesResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {

        /**
         * Each key doubles as its own fallback label, so a missing "more" entry reads "more".
         */
        val keyMore = "more"
        val keyClose = "close"
        val keyCancel = "cancel"

        /**
         * Stays empty unless the response succeeded; optString gives "" when "url" is absent.
         */
        var url = ""

        var labelMsg = ""

        var labelMore = ""

        var labelClose = ""

        var labelCancel = ""

        init {
            if (isSuccess) {
                try {
                    contentJSONObject.apply {
                        url = optString("url")
                        // When "label" is missing or not an object, every label stays "", not the
                        // documented defaults; those apply only inside an existing label object.
                        optJSONObject("label")?.run {
                            labelMsg = optString("msg", "Exit?")
                            labelMore = optString(keyMore, keyMore)
                            labelClose = optString(keyClose, keyClose)
                            labelCancel = optString(keyCancel, keyCancel)
                        }
                    }
                } catch (e: Exception) {
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    // On a parse error the response counts as failed from then on.
                    resultCode = -1
                    resultMessage = "[Exception] $e"
                }
            }
        }
    }
}
