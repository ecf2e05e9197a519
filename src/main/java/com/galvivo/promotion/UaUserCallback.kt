/*
 * Parses a successful UaUser response body into AppInvitationData and passes it with the response
 * to the wrapped handler, which always runs once.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.UaUser
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl

internal class UaUserCallback(private val callback: ((UaUser, com.galvivo.Promotion.AppInvitationData?) -> Unit)) :
    ((UaUser) -> Unit) {
    override operator fun invoke(it: UaUser) {
        if (it.response.isSuccess) {
            val invitationData: com.galvivo.Promotion.AppInvitationData? = try {
                // The whole content object is turned back into a string for the AppInvitationData
                // constructor to parse.
                val contentJSON = it.response.contentJSONObject.toString()
                com.galvivo.Promotion.AppInvitationData(contentJSON)
            }catch (e: Exception) {
                e.printStackTrace()
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] uaUser Exception: $e")
                // A parse failure yields null, the same value the handler gets for an unsuccessful
                // response.
                null
            }
            callback.invoke(it, invitationData)
        } else {
            callback.invoke(it, null)
        }
    }
}
