/*
 * Requests navigation data after applying the putCI extension to the body. It reads the "result"
 * object and "errors" array from the reply, and bases success on the contents of that errors
 * array.
 */
package com.prilerex.hiveprotocol.promotionv2.newsv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject

class Navigation : ProtocolRequest() {
    class NavigationResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var resultObject : JSONObject? = null
        var errors : JSONArray? = null

        init {
            // optJSONArray and optJSONObject return null instead of throwing. A missing key simply
            // leaves the field null.
            errors = contentJSONObject.optJSONArray("errors")
            resultObject = contentJSONObject.optJSONObject("result")
        }

        override val isSuccess: Boolean
            get() {
                // A reply without an "errors" array counts as a failure.
                errors?: return false
                // Only an empty array means success. [] gives true, and ["x"] gives false.
                return errors!!.length()==0
            }
    }

    lateinit var response : NavigationResponse
        private set

    override fun toCoreRequest(): Request {
        // putCI runs before serialization, so whatever it adds to jsonBody is included in the
        // bytes sent.
        jsonBody.putCI()
        coreRequest.url = UrlManager.PromotionV2.navigation
        coreRequest.body = jsonBody.toString().toByteArray(Charsets.UTF_8)
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = NavigationResponse(coreResponse)
    }
}
