/*
 * Maps the outcome of a Facebook post to a JSON response for the SocialHive listener: error_code 0
 * on success, 2004 with result false when cancelled, and 2003 with the provider's message
 * otherwise.
 */
package com.galvivo

import com.galvivo.social.provider.SocialV4ProviderAdapter.PostFacebookListener
import org.json.JSONObject

class FacebookPostListener(private val api_name: String, private val listener: SocialHive.SocialRequestListener) : PostFacebookListener {
    override fun onPostFacebook(result: ResultAPI) {

        val responseJson = JSONObject()
        try {
            responseJson.put("service", "facebook")
            responseJson.put("type", api_name)

            if (result.errorCode == ResultAPI.SUCCESS) {
                responseJson.put("error_code", 0)
            } else if (result.errorCode == ResultAPI.CANCELED) {
                responseJson.put("error_code", 2004)
                // The cancel branch uses a fixed message and is the only one that writes a result
                // field; the success branch writes neither.
                responseJson.put("error_msg", "user cancelled")
                responseJson.put("result", false)
            } else {
                responseJson.put("error_code", 2003)
                responseJson.put("error_msg", result.getErrorMessage())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        listener.onComplete(result, responseJson)
    }
}
