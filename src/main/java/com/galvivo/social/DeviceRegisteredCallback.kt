/*
 * Converts the response of a finished DeviceRegistered request into a ResultAPI and forwards it,
 * with the request itself, to the closure.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.DeviceRegistered
import com.prilerex.hiveprotocol.socialapi.SocialApi
import com.galvivo.ResultAPI

/**
 * DeviceRegisteredCallback
 *
 * 등록 디바이스 확인  요청
 *
 * @param callback closure
 */
internal class DeviceRegisteredCallback(
    val callback: (ResultAPI, DeviceRegistered) -> Unit
) : Function1<DeviceRegistered, Unit> {

    override fun invoke(it: DeviceRegistered) {
        // A null or differently typed response makes this cast throw, so the closure is skipped.
        val result: ResultAPI = HiveGraph.toResultAPI(it.response as SocialApi.SocialApiResponse)
        callback.invoke(result, it)
    }

}
