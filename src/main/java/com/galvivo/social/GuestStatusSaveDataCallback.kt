/*
 * Adapts a finished GuestStatusSaveData request for the caller: its response becomes a ResultAPI
 * through HiveGraph.toResultAPI, and that result is passed on with the original request.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.GuestStatusSaveData
import com.prilerex.hiveprotocol.socialapi.SocialApi
import com.galvivo.ResultAPI

internal class GuestStatusSaveDataCallback(private val callback: (ResultAPI, GuestStatusSaveData) -> Unit) : (GuestStatusSaveData) -> Unit {
    override fun invoke(request: GuestStatusSaveData) {
        val resultAPI = response(request.response)
        callback.invoke(resultAPI, request)
    }

    private fun response(socialApiResponse: SocialApi.SocialApiResponse): ResultAPI {
        return HiveGraph.toResultAPI(socialApiResponse)
    }
}
