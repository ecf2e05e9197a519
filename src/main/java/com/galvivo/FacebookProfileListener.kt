/*
 * Builds a Facebook profile response from the first entry of the profile list, tagging it with
 * service, type, error_code and error_msg before handing it to the SocialHive listener. Every
 * non-success result maps to 2003, with no separate cancel code.
 */
package com.galvivo

import com.galvivo.social.provider.SocialV4ProviderAdapter.SocialV4FacebookProfile
import com.galvivo.social.provider.SocialV4ProviderAdapter.SocialV4FacebookProfileListener
import org.json.JSONException
import org.json.JSONObject

class FacebookProfileListener(private val api_name: String, private val listener: SocialHive.SocialRequestListener) : SocialV4FacebookProfileListener {

    override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialV4FacebookProfile>?) {
        val responseJson = JSONObject()
        // Only JSONException is caught below, so any other exception propagates and skips the
        // listener call.
        try {
            responseJson.put("service", "facebook")
            responseJson.put("type", api_name)

            if (result.isSuccess()) {
                responseJson.put("error_code", 0)
                responseJson.put("error_msg", result.getErrorMessage())

                // Only profileList[0] is read; extra profiles are ignored, and a null or empty
                // list on success leaves out uid, email, username and profileImageUrl.
                if (profileList != null && profileList.isNotEmpty()) {
                    responseJson.put("uid", profileList[0].uid)
                    responseJson.put("email", profileList[0].email)
                    responseJson.put("username", profileList[0].username)
                    responseJson.put("profileImageUrl", profileList[0].profileImageUrl)
                }
            } else {
                responseJson.put("error_code", 2003)
                responseJson.put("error_msg", result.getErrorMessage())
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        listener.onComplete(result, responseJson)
    }
}
