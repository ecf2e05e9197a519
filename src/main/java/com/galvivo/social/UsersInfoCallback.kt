/*
 * Turns a finished UsersInfo request into a ResultAPI and a list of profiles parsed from its uid
 * list, then passes both to the callback.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.SocialApi
import com.prilerex.hiveprotocol.socialapi.UsersInfo
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class UsersInfoCallback(private val callback: (result: ResultAPI, data: UsersInfo, users: ArrayList<SocialHive.ProfileHive>) -> Unit
) : (UsersInfo) -> Unit {

    override fun invoke(it: UsersInfo) {
        // The list is built whether or not the request succeeded.
        val users: ArrayList<SocialHive.ProfileHive> = arrayListOf()
        val array = it.response.uidListJsonArray
        // A null array gives an empty list.
        if (array != null) {
            for (i in 0 until array.length()) {
                val json = array.optJSONObject(i)
                // Entries that are not JSON objects are skipped, so three entries with one string
                // give two profiles.
                if (json != null) {
                    users.add(HiveGraph.toProfileHive(json))
                }
            }
        }

        val result: ResultAPI = HiveGraph.toResultAPI(it.response as SocialApi.SocialApiResponse)
        callback(result, it, users)
    }
}
