/*
 * Converts a Facebook response string to a JSONObject for the SocialHive listener; if the text
 * cannot be parsed, an empty object is sent instead.
 */
package com.galvivo

import com.galvivo.social.provider.SocialV4ProviderAdapter.SocialV4RequestListener
import org.json.JSONObject

class FacebookResponseListener (private val listener: SocialHive.SocialRequestListener) : SocialV4RequestListener {
    override fun onComplete(result: ResultAPI, responseData: String) {
        var jsonObject = JSONObject()

        try {
            jsonObject = JSONObject(responseData)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        listener.onComplete(result, jsonObject)
    }
}
