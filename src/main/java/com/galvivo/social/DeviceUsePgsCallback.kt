/*
 * Adapts a finished DeviceUsePgs request for the caller: its response becomes a ResultAPI through
 * HiveGraph.toResultAPI, and the response's usePgs flag and maxRetryPgs count are passed along
 * with the result and request.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.DeviceUsePgs
import com.prilerex.hiveprotocol.socialapi.SocialApi
import com.galvivo.ResultAPI

internal class DeviceUsePgsCallback(private val callback: (ResultAPI, DeviceUsePgs, Boolean, Int) -> Unit) : (DeviceUsePgs) -> Unit {
    override fun invoke(request: DeviceUsePgs) {
        val resultAPI = response(request.response)
        callback.invoke(resultAPI, request, request.response.usePgs, request.response.maxRetryPgs)
    }

    private fun response(socialApiResponse: SocialApi.SocialApiResponse): ResultAPI {
        return HiveGraph.toResultAPI(socialApiResponse)
    }
}
