/*
 * Hands a finished GuestGenerate request to the closure, together with a ResultAPI made from its
 * response.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.GuestGenerate
import com.prilerex.hiveprotocol.socialapi.SocialApi
import com.galvivo.ResultAPI

internal class GuestGenerateCallback(
    val callback: (ResultAPI, GuestGenerate) -> Unit
) : Function1<GuestGenerate, Unit> {
    override fun invoke(it: GuestGenerate) {
        // This cast throws when response is null or not a SocialApiResponse.
        val result: ResultAPI = HiveGraph.toResultAPI(it.response as SocialApi.SocialApiResponse)
        callback.invoke(result, it)
    }

}
