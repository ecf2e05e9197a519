/*
 * Moves data.url to a top-level url field, drops data, and forwards the parsed response.
 */
package com.galvivo

import com.galvivo.social.provider.SocialV4ProviderAdapter.SocialV4RequestListener
import org.json.JSONObject

class FacebookShareUrlListener(private val listener: SocialHive.SocialRequestListener) : SocialV4RequestListener {
    override fun onComplete(result: ResultAPI, responseData: String) {
        var responseJSON = JSONObject()

        try {
            responseJSON = JSONObject(responseData)
            // If data is absent, optJSONObject returns null and the chained call throws; that is
            // caught, so the parsed object is forwarded with no url field.
            responseJSON.put("url", responseJSON.optJSONObject("data").optString("url"))
            responseJSON.remove("data")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        listener.onComplete(result, responseJSON)
    }

}
