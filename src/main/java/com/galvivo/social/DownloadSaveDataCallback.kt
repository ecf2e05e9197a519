/*
 * Adapts a finished SaveDataDownload request for the caller: its response becomes a ResultAPI
 * through HiveGraph.toResultAPI, and that result is passed on together with the original request.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialotherapi.SaveDataDownload
import com.prilerex.hiveprotocol.socialotherapi.SocialOtherApi
import com.galvivo.ResultAPI

internal class DownloadSaveDataCallback(private val callback: (ResultAPI, SaveDataDownload) -> Unit) : (SaveDataDownload) -> Unit {
    override fun invoke(request: SaveDataDownload) {
        val resultAPI = response(request.response)
        callback.invoke(resultAPI, request)
    }

    private fun response(socialOtherApiResponse: SocialOtherApi.SocialOtherApiResponse): ResultAPI {
        return HiveGraph.toResultAPI(socialOtherApiResponse)
    }
}
