/*
 * Receives a finished AcaLoginPlayGamesServiceSet request, turns its response into a ResultAPI,
 * and gives the closure that result together with the raw request.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.AcaLoginPlayGamesServiceSet
import com.prilerex.hiveprotocol.socialapi.SocialApi
import com.galvivo.ResultAPI

/**
 * AcaLoginPlayGamesServiceSetCallback
 *
 * 구글 게임 계정 업데이트 요쳥
 *
 * @param callback closure
 */
internal class AcaLoginPlayGamesServiceSetCallback(
    val callback: (ResultAPI, AcaLoginPlayGamesServiceSet) -> Unit
) : Function1<AcaLoginPlayGamesServiceSet, Unit> {

    override fun invoke(it: AcaLoginPlayGamesServiceSet) {
        // The response must be a non-null SocialApiResponse, or this cast throws before the
        // closure runs.
        val result: ResultAPI = HiveGraph.toResultAPI(it.response as SocialApi.SocialApiResponse)
        callback.invoke(result, it)
    }

}
