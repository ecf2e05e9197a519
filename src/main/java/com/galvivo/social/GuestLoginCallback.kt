/*
 * Passes a finished GuestLogin request to the closure along with a ResultAPI built from its
 * response.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.GuestLogin
import com.prilerex.hiveprotocol.socialapi.SocialApi
import com.galvivo.ResultAPI

internal class GuestLoginCallback(
    val callback: (ResultAPI, GuestLogin) -> Unit
) : Function1<GuestLogin, Unit> {
    override fun invoke(it: GuestLogin) {
        // The cast requires a non-null SocialApiResponse and throws otherwise.
        val result: ResultAPI = HiveGraph.toResultAPI(it.response as SocialApi.SocialApiResponse)
        callback.invoke(result, it)
    }

}
