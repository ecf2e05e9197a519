/*
 * Converts a Facebook profile-list callback into a friends response for the SocialHive listener. A
 * result whose code is Success yields error_code 0 plus a friends array of uids, a CANCELED
 * errorCode yields 2004, and other failures yield 2003 with friends set to JSON null. The listener
 * is still called after any exception raised while building the JSON.
 */
package com.galvivo

import com.galvivo.social.provider.SocialV4ProviderAdapter.SocialV4FacebookProfile
import com.galvivo.social.provider.SocialV4ProviderAdapter.SocialV4FacebookProfileListener
import org.json.JSONArray
import org.json.JSONObject

class FacebookFriendsListener(private val api_name: String, private val listener: SocialHive.SocialRequestListener) : SocialV4FacebookProfileListener {

    override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialV4FacebookProfile>?) {
        val responseJson = JSONObject()
        try {
            responseJson.put("service", "facebook")
            responseJson.put("type", api_name)
            if (result.code == ResultAPI.Code.Success) {
                responseJson.put("error_code", 0)
                val friendsList = JSONArray()
                // On success with a null or empty list, no friends key is written at all, so
                // readers cannot rely on its presence.
                if (profileList != null && profileList.isNotEmpty()) {
                    for (profile: SocialV4FacebookProfile in profileList) {
                        friendsList.put(profile.uid)
                    }
                    responseJson.put("friends", friendsList)
                }
            } else {
                // Cancellation is detected through errorCode, while success above is checked
                // through code.
                if (result.errorCode == ResultAPI.CANCELED) {
                    responseJson.put("error_code", 2004)
                    responseJson.put("error_msg", result.getErrorMessage())
                } else {
                    responseJson.put("error_code", 2003)
                    responseJson.put("error_msg", result.getErrorMessage())
                    responseJson.put("friends", JSONObject.NULL)
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        listener.onComplete(result, responseJson)
    }
}
