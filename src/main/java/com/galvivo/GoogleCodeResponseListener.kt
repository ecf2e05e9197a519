/*
 * Wraps a Google response in JSON tagged with service googleplus, type api_name, and error_code 0
 * on success or 2101 otherwise, then hands it to the SocialHive listener.
 */
package com.galvivo

import com.galvivo.social.provider.SocialV4ProviderAdapter.SocialV4RequestListener
import org.json.JSONObject

class GoogleCodeResponseListener (private val api_name: String, private val listener: SocialHive.SocialRequestListener) : SocialV4RequestListener {
    override fun onComplete(result: ResultAPI, responseData: String) {
        var responseJson = JSONObject()

        try {
            // An empty string skips parsing, so the tags still go onto a fresh object; unparsable
            // text throws and skips them.
            if (responseData.isNotEmpty()) {
                responseJson = JSONObject(responseData);
            }

            responseJson.put("service", "googleplus")
            responseJson.put("type", api_name)

            if (result.errorCode == ResultAPI.SUCCESS) {
                responseJson.put("error_code", 0)
            } else {
                responseJson.put("error_code", 2101)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        listener.onComplete(result, responseJson)
    }
}
