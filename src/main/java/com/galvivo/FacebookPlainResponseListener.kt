/*
 * Parses a Facebook response string into a JSONObject and forwards it unchanged with the result;
 * malformed input yields an empty object rather than an error.
 */
package com.galvivo

import com.galvivo.social.provider.SocialV4ProviderAdapter.SocialV4RequestListener
import org.json.JSONObject

class FacebookPlainResponseListener (private val listener: SocialHive.SocialRequestListener) : SocialV4RequestListener {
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
