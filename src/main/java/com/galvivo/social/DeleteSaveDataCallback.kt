/*
 * Adapts a finished SaveDataDelete request for the caller: its response becomes a ResultAPI
 * through HiveGraph.toResultAPI, and that result is passed on together with the original request.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialotherapi.SaveDataDelete
import com.prilerex.hiveprotocol.socialotherapi.SocialOtherApi
import com.galvivo.ResultAPI

internal class DeleteSaveDataCallback(private val callback: (ResultAPI, SaveDataDelete) -> Unit) : (SaveDataDelete) -> Unit {
    override fun invoke(request: SaveDataDelete) {
        val resultAPI = response(request.response)
        callback.invoke(resultAPI, request)
    }

    private fun response(socialOtherApiResponse: SocialOtherApi.SocialOtherApiResponse): ResultAPI {
        return HiveGraph.toResultAPI(socialOtherApiResponse)
    }
}
