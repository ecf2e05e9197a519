/*
 * Wraps a finished UserModify request for the caller: its SocialApiResponse becomes a ResultAPI
 * through HiveGraph.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.SocialApi
import com.prilerex.hiveprotocol.socialapi.UserModify
import com.galvivo.ResultAPI

internal class UserModifyCallback(private val callback: (result: ResultAPI, data: UserModify) -> Unit) : (UserModify) -> Unit {

    override fun invoke(it: UserModify) {
        val result: ResultAPI = HiveGraph.toResultAPI(it.response as SocialApi.SocialApiResponse)
        callback(result, it)
    }
}
