/*
 * Turns a UaSenderInfo response into an AppInvitationSenderInfo and hands both to the wrapped
 * handler, which is called exactly once per invoke.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.UaSenderInfo
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl

internal class UaSenderInfoCallback(private val callback: ((UaSenderInfo, com.galvivo.Promotion.AppInvitationSenderInfo) -> Unit)) :
    ((UaSenderInfo) -> Unit) {
    override operator fun invoke(it: UaSenderInfo) {
        if (it.response.isSuccess) {
            val senderInfo: com.galvivo.Promotion.AppInvitationSenderInfo = try {
                // With a result object, both result_code and result.sender_vid are read; otherwise
                // only result_code is read, and its absence throws in either branch.
                if (it.response.contentJSONObject.has("result")) {
                    val resultCode = it.response.contentJSONObject.getInt("result_code")
                    val senderVid = it.response.contentJSONObject.getJSONObject("result").getString(
                        "sender_vid")
                    com.galvivo.Promotion.AppInvitationSenderInfo(resultCode, senderVid)
                } else {
                    val resultCode = it.response.contentJSONObject.getInt("result_code")
                    com.galvivo.Promotion.AppInvitationSenderInfo(resultCode)
                }
            }catch (e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] uaSenderInfo Exception: $e")
                // Any parse failure is logged and reported as result code -1, the same code used
                // for an unsuccessful response.
                com.galvivo.Promotion.AppInvitationSenderInfo(-1)
            }
            callback.invoke(it, senderInfo)
        } else {
            // Unsuccessful responses skip parsing and go to the handler with code -1.
            val senderInfo =  com.galvivo.Promotion.AppInvitationSenderInfo(-1)
            callback.invoke(it, senderInfo)
        }
    }
}
