/*
 * Parses a Google response string into JSON and forwards it with the result; an empty string and
 * unparsable text both yield an empty object.
 */
package com.galvivo

import com.galvivo.social.provider.SocialV4ProviderAdapter.SocialV4RequestListener
import org.json.JSONObject

class GoogleResponseListener (private val listener: SocialHive.SocialRequestListener) : SocialV4RequestListener {
    override fun onComplete(result: ResultAPI, responseData: String) {
        var responseJson = JSONObject()
        try {
            if (responseData.isNotEmpty()) {
                responseJson = JSONObject(responseData)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        listener.onComplete(result, responseJson)
    }
}
