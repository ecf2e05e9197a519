/*
 * Builds the IapV4 refund-info request and parses its reply into a guide title, guide content,
 * customer-site text and refund list. toCoreRequest points the shared coreRequest at the
 * refund-info URL before the base class builds the request. toResponse later wraps the reply in
 * RefundInfoResponse and stores it in response.
 */
package com.prilerex.hiveprotocol.iapv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class RefundInfo : IapV4() {

    /**
     * Runs after the IapV4 initializer, so these keys follow any that the base class puts into
     * jsonBody.
     */
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_vid_type)
        jsonBody.put(HiveKeys.KEY_uid)
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_language)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV4.refundInfo
        return super.toCoreRequest()
    }

    class RefundInfoResponse(coreResponse: Response) : IapV4Response(coreResponse) {
        var refundList: JSONArray? = null
        var guideTitle: String = ""
        var guideContent: String = ""
        var customerSite: String = ""

        init {
            if (isSuccess) {
                // Missing keys leave the strings empty and refundList null. customerSite stays
                // empty unless customer_site is an object. Any thrown error sets the result to -1
                // with the exception text.
                runCatching {
                    this.guideTitle = contentJSONObject.optString("guide_title")
                    this.guideContent = contentJSONObject.optString("guide_content")
                    this.customerSite = contentJSONObject.optJSONObject("customer_site")?.optString("mobile") ?: ""
                    this.refundList = contentJSONObject.optJSONArray("refund_list")
                }.onFailure {
                    Logger.protocolLog(it.toString(), Logger.LogType.Warning)
                    iapV4Result = -1
                    iapV4ResultMsg = "[Exception] $it"
                }
            }
        }
    }

    /**
     * Reading this before toResponse has run throws UninitializedPropertyAccessException.
     */
    lateinit var response: RefundInfoResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = RefundInfoResponse(coreResponse)
    }
}
