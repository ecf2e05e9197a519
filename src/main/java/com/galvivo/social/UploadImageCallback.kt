/*
 * Wraps a finished UploadImage request for the caller: its response becomes a ResultAPI through
 * HiveGraph.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialotherapi.SocialOtherApi
import com.prilerex.hiveprotocol.socialotherapi.UploadImage
import com.galvivo.ResultAPI

internal class UploadImageCallback(private val callback: (result: ResultAPI, data: UploadImage) -> Unit) : (UploadImage) -> Unit {

    override fun invoke(it: UploadImage) {
        // The response must be a SocialOtherApiResponse, or this cast throws ClassCastException.
        val result: ResultAPI = HiveGraph.toResultAPI(it.response as SocialOtherApi.SocialOtherApiResponse)
        callback(result, it)
    }
}
