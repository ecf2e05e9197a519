/*
 * Parses the raw Facebook response text into JSON and passes it on with the result, substituting
 * an empty object when parsing fails.
 */
package com.galvivo

import com.galvivo.social.provider.SocialV4ProviderAdapter.SocialV4RequestListener
import org.json.JSONObject

class FacebookRawResponseListener (private val listener: SocialHive.SocialRequestListener) : SocialV4RequestListener {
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
