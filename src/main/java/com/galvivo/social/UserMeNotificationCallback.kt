/*
 * Wraps a finished UserMeNotification request for the caller: its SocialApiResponse becomes a
 * ResultAPI through HiveGraph.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.SocialApi
import com.prilerex.hiveprotocol.socialapi.UserMeNotification
import com.galvivo.ResultAPI

internal class UserMeNotificationCallback(private val callback: (result: ResultAPI, data: UserMeNotification) -> Unit) : (UserMeNotification) -> Unit {

    override fun invoke(it: UserMeNotification) {
        val result: ResultAPI = HiveGraph.toResultAPI(it.response as SocialApi.SocialApiResponse)
        callback(result, it)
    }
}
