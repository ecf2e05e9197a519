/*
 * Redeems a coupon code with the server and reports the outcome to an optional listener.
 * UserEngagementNetwork sends the request. A failed request gives the listener a network-error
 * ResultAPI and a null result code. Otherwise the listener gets a default ResultAPI, the server's
 * numeric code mapped to CouponConsumeResult, and the server's message.
 */
package com.galvivo.userengagement

import android.util.SparseArray
import com.prilerex.hiveprotocol.userengagement.ConsumeCoupon
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

class UserEngagementCoupon(private val couponCode: String, private val listener: CouponListener?) {
    interface CouponListener {
        fun onCouponConsume(result: ResultAPI, resultCode: CouponConsumeResult?, resultMessage: String)
    }

    fun consume() {
        UserEngagementNetwork.consumeCoupon(couponCode) {
            // On failure the listener is called once with the error, and the early return stops
            // the success call below from also running.
            if (it.response.result.isFailure) {
                LoggerImpl.w(Promotion.TAG, "[Coupon::consume] request failed")
                ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.UserEngagementResponseFail, "request failed : $it").apply {
                    listener?.onCouponConsume(this, null, toString())
                }
                return@consumeCoupon
            }

            listener?.onCouponConsume(ResultAPI(), CouponConsumeResult.getCouponConsumeResult(it.response.code), it.response.msg)
        }
    }

    enum class CouponConsumeResult(val value: Int) {
        Success(100),

        InvalidParameter(200),
        AccountLimit(202),
        GroupLimit(203),
        MissingAppID(204),

        CouponLength(300),
        NoMatching(301),
        Unregistered(302),
        Using(303),
        Used(304),
        QuantitiesExcess(305),
        Expiration(306),
        AUSystemError(307),
        ExistingUserOnly(308),
        NewbieOnly(309),
        TargetNotFound(310),

        AllPaymentFailed(400),
        SomePaymentFailed(401),

        DBError(500),

        NetworkError(501);

        companion object {
            /**
             * Built once from values() so that a server code can be looked up by number.
             */
            private val sparseArray = SparseArray<CouponConsumeResult>().apply {
                for (result in values())
                    put(result.value, result)
            }

            fun getCouponConsumeResult(value: Int): CouponConsumeResult {
                // Any code missing from the table falls back to NetworkError, so server code 999
                // is reported as NetworkError(501) and never as null.
                return sparseArray[value] ?: NetworkError
            }
        }
    }

    enum class PlatformType(val value: String) {
        NONE (""),
        K ("k"),
        H ("h")
    }
}
