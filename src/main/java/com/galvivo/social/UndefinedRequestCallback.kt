/*
 * Forwards a finished UndefinedRequest to the closure together with a ResultAPI made from its
 * response.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.SocialApi
import com.prilerex.hiveprotocol.socialapi.UndefinedRequest
import com.galvivo.ResultAPI

internal class UndefinedRequestCallback(
    val callback: (ResultAPI, UndefinedRequest) -> Unit
) : Function1<UndefinedRequest, Unit> {
    override fun invoke(it: UndefinedRequest) {
        // This cast throws when response is null or not a SocialApiResponse.
        val result: ResultAPI = HiveGraph.toResultAPI(it.response as SocialApi.SocialApiResponse)
        callback.invoke(result, it)
    }

}
