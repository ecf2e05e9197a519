/*
 * Turns a finished UserMe request into a ResultAPI and an optional profile, then passes both to
 * the caller's callback along with the request.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.SocialApi
import com.prilerex.hiveprotocol.socialapi.UserMe
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Property

internal class UserMeCallback(private val callback: (result: ResultAPI, data: UserMe, user: SocialHive.ProfileHive?) -> Unit)
    : (UserMe) -> Unit {

    override fun invoke(it: UserMe) {
        var user: SocialHive.ProfileHive? = null
        if (it.response.isSuccess) {
            user = HiveGraph.toProfileHive(it.response.contentJSONObject)
            // The vid is taken from the stored ACCOUNT_VID property, not from the response, and is
            // set only when a profile was parsed.
            user?.vid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
        }

        val result: ResultAPI = HiveGraph.toResultAPI(it.response as SocialApi.SocialApiResponse)
        callback(result, it, user)
    }
}
