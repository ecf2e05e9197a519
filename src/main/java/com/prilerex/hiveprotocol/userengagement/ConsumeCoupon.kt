/*
 * Sends a coupon-consume request as JSON to the consumeCoupon URL, with UserEngagement calling
 * putCI and writing the body. toResponse stores a ConsumeCouponResponse whose success rule, code
 * 100, comes unchanged from UserEngagementResponse.
 */
package com.prilerex.hiveprotocol.userengagement

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/**
 * 쿠폰 사용
 */
class ConsumeCoupon: UserEngagement() {

    internal override fun toCoreRequest(): Request {

        coreRequest.url = UrlManager.UserEngagement.consumeCoupon
        coreRequest.contentType = Request.ContentType.JSON
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: Response) {

        super.toResponse(coreResponse)

        response = ConsumeCouponResponse(coreResponse)
    }

    class ConsumeCouponResponse(coreResponse: Response): UserEngagementResponse(coreResponse) {}

    lateinit var response: ConsumeCouponResponse
        private set
}
