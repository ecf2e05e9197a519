/*
 * Turns a finished UserEx request into a ResultAPI and an optional profile, then passes both to
 * the caller's callback along with the request.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.SocialApi
import com.prilerex.hiveprotocol.socialapi.UserEx
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class UserExCallback(private val callback: (result: ResultAPI, data: UserEx, user: SocialHive.ProfileHive?) -> Unit)
    : (UserEx) -> Unit {

    override fun invoke(it: UserEx) {
        var user: SocialHive.ProfileHive? = null
        // The profile is parsed only on success, so on failure the callback gets a null user.
        if (it.response.isSuccess) {
            user = HiveGraph.toProfileHive(it.response.contentJSONObject)
        }

        val result: ResultAPI = HiveGraph.toResultAPI(it.response as SocialApi.SocialApiResponse)
        callback(result, it, user)
    }
}
