/*
 * Takes a finished SocialConnect request, converts its response into a ResultAPI, and hands both
 * the result and the request to the closure.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.SocialApi
import com.prilerex.hiveprotocol.socialapi.SocialConnect
import com.galvivo.ResultAPI

/**
 * SocialConnectCallback
 *
 * 소셜 커넥트 요쳥
 *
 * @param callback closure
 */
internal class SocialConnectCallback(
    val callback: (ResultAPI, SocialConnect) -> Unit
) : Function1<SocialConnect, Unit> {

    override fun invoke(it: SocialConnect) {
        // The cast throws on a null or non-SocialApiResponse response, so the closure is then not
        // reached.
        val result: ResultAPI = HiveGraph.toResultAPI(it.response as SocialApi.SocialApiResponse)
        callback.invoke(result, it)
    }

}
