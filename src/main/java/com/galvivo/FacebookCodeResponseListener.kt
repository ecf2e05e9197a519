/*
 * Turns a Facebook response string into JSON tagged with service, type and an error_code, then
 * hands it to the SocialHive listener.
 */
package com.galvivo

import com.galvivo.social.provider.SocialV4ProviderAdapter.SocialV4RequestListener
import org.json.JSONObject

class FacebookCodeResponseListener (private val api_name: String, private val listener: SocialHive.SocialRequestListener) : SocialV4RequestListener {
    override fun onComplete(result: ResultAPI, responseData: String) {
        var responseJson = JSONObject()

        try {
            // If responseData is not valid JSON this throws, the tagging below is skipped, and the
            // listener receives the empty object instead.
            responseJson = JSONObject(responseData)

            responseJson.put("service", "facebook")
            responseJson.put("type", api_name)

            if (result.errorCode == ResultAPI.SUCCESS) {
                responseJson.put("error_code", 0)
            } else {
                responseJson.put("error_code", 2101)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        listener.onComplete(result, responseJson);
    }
}
