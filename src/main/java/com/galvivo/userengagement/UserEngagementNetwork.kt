/*
 * Builds the coupon-consumption request from language, app id, server id, coupon code, user and
 * additional info, then sends it. The server's reply is passed to the callback.
 */
package com.galvivo.userengagement

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Platform
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.userengagement.ConsumeCoupon
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.promotion.PromotionImpl
import com.galvivo.standalone.HiveLifecycle

object UserEngagementNetwork {
    fun consumeCoupon(couponCode: String, callback: (ConsumeCoupon) -> Unit) {
        val request = Protocol<ConsumeCoupon>()
        try {
            request.setParam(HiveKeys.KEY_language, Platform.language)
            request.setParam(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
            request.setParam(HiveKeys.KEY_server_id, Configuration.getServerId())
            request.setParam(HiveKeys.KEY_coupon, couponCode)
            // A missing or non-numeric vid is sent as user 0.
            request.setParam(HiveKeys.KEY_user, (HiveLifecycle.getAccount().vid ?: "").toLongOrNull() ?: 0L)
            request.setParam(HiveKeys.KEY_additionalinfo, PromotionImpl.getAdditionalInfo())
        } catch (e: Exception) {
            // If a parameter throws, the ones after it are skipped and only a warning is logged.
            // The request is still sent below.
            Logger.w("Failed consumeCoupon()\nmessage: ${e.message}")
        }
        request.request { callback(it) }
    }
}
