/*
 * Adapts a finished AcaLoginPlayGamesService request for the caller by converting its response to
 * a ResultAPI and passing both to the closure.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.AcaLoginPlayGamesService
import com.prilerex.hiveprotocol.socialapi.SocialApi
import com.galvivo.ResultAPI

/**
 * AcaLoginPlayGamesServiceCallback
 *
 * 구글 로그인 요청
 *
 * @param callback closure
 */
internal class AcaLoginPlayGamesServiceCallback(
    val callback: (ResultAPI, AcaLoginPlayGamesService) -> Unit
) : Function1<AcaLoginPlayGamesService, Unit> {

    override fun invoke(it: AcaLoginPlayGamesService) {
        // The cast throws if response is null or not a SocialApiResponse, and the closure is then
        // never called.
        val result: ResultAPI = HiveGraph.toResultAPI(it.response as SocialApi.SocialApiResponse)
        callback.invoke(result, it)
    }

}
