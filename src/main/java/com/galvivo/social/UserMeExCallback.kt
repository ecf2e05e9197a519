/*
 * Turns a finished UserMeEx request into a ResultAPI and an optional profile, then passes both to
 * the caller's callback along with the request.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.SocialApi
import com.prilerex.hiveprotocol.socialapi.UserMeEx
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Property

internal class UserMeExCallback(private val callback: (result: ResultAPI, data: UserMeEx, user: SocialHive.ProfileHive?) -> Unit) : (UserMeEx) -> Unit {

    override fun invoke(it: UserMeEx) {
        var user: SocialHive.ProfileHive? = null
        // On failure no profile is parsed, so the callback gets a null user.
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
