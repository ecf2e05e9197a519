/*
 * Wraps a finished SaveDataUpload request for the caller: its response becomes a ResultAPI through
 * HiveGraph.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialotherapi.SaveDataUpload
import com.prilerex.hiveprotocol.socialotherapi.SocialOtherApi
import com.galvivo.ResultAPI

internal class SaveDataUploadCallback(private val callback: (result: ResultAPI, data: SaveDataUpload) -> Unit) : (SaveDataUpload) -> Unit {

    override fun invoke(it: SaveDataUpload) {
        // The response must be a SocialOtherApiResponse, or this cast throws ClassCastException.
        val result: ResultAPI = HiveGraph.toResultAPI(it.response as SocialOtherApi.SocialOtherApiResponse)
        callback(result, it)
    }
}
