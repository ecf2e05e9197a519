/*
 * Requests the banner list and parses the banner array, count and result code out of the reply
 * body. isSuccess is judged by the result_code in the body rather than by the transport result.
 */
package com.prilerex.hiveprotocol.promotionv2.newsv2

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class BannerList : ProtocolRequest() {
    class BannerListResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var bannerList : JSONArray? = null
        /**
         * The -1 defaults stay in place when the transport call failed, because parsing is skipped
         * in that case.
         */
        var count : Int = -1
        var resultCode : Int = -1
        var resultMessage : String =""
        init {
            try {
                if(coreResponse.isSuccess) {
                    // getJSONArray and getInt throw when a key is missing or has the wrong type.
                    // One absent field therefore sends the whole parse into the catch below.
                    bannerList = contentJSONObject.getJSONArray("banner")
                    count = contentJSONObject.getInt("count")
                    resultCode = contentJSONObject.getInt("result_code")
                    resultMessage = contentJSONObject.optString("result_message")
                }
            }
            catch(e : Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                // All fields are reset here because earlier assignments may already have run. For
                // example, if "banner" parsed but "count" was missing, bannerList would otherwise
                // keep its value.
                bannerList = null
                count = -1
                resultCode = -1
                resultMessage = "[Exception] $e"
            }
        }

        /**
         * A body that could not be parsed leaves resultCode at -1, so this reports false.
         */
        override val isSuccess: Boolean
            get()=resultCode==200

    }

    lateinit var response : BannerListResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.bannerList
        // The request body is the current jsonBody, serialized as UTF-8 when the request is built.
        coreRequest.body = jsonBody.toString().toByteArray(Charsets.UTF_8)
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = BannerListResponse(coreResponse)
    }
}
