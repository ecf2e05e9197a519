/*
 * Converts the response of a finished GuestKey request into a ResultAPI and passes that result and
 * the request on to the closure.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.GuestKey
import com.prilerex.hiveprotocol.socialapi.SocialApi
import com.galvivo.ResultAPI

/**
 * GuestKeyCallback
 *
 * 게스트 키 발급 요청
 *
 * @param callback closure
 */
internal class GuestKeyCallback(
    val callback: (ResultAPI, GuestKey) -> Unit
) : Function1<GuestKey, Unit> {
    override fun invoke(it: GuestKey) {
        // If response is null or another type, this cast throws and the closure is not invoked.
        val result: ResultAPI = HiveGraph.toResultAPI(it.response as SocialApi.SocialApiResponse)
        callback.invoke(result, it)
    }

}
