/*
 * Turns a Google profile callback into JSON with service, type and error_code (0 on success, 2003
 * otherwise), plus the first profile's uid, email, screen_name and picture. Profile fields are
 * written regardless of the result, so a failed result can still carry them.
 */
package com.galvivo

import com.galvivo.social.provider.SocialV4ProviderAdapter.SocialV4GoogleProfile
import com.galvivo.social.provider.SocialV4ProviderAdapter.SocialV4GoogleProfileListener
import org.json.JSONObject

class GoogleProfileListener(private val api_name: String, private val listener: SocialHive.SocialRequestListener) : SocialV4GoogleProfileListener {
    override fun onProfile(result: ResultAPI, profile: ArrayList<SocialV4GoogleProfile>?) {
        val resultJson = JSONObject()

        try {
            resultJson.put("service", "googleplus")
            resultJson.put("type", api_name)

            if (result.errorCode == ResultAPI.SUCCESS) {
                resultJson.put("error_code", 0)
            } else {
                resultJson.put("error_code", 2003)
            }

            if (profile != null) {
                // The unconditional break limits the loop to the first profile, giving a null-safe
                // read of the first element that writes nothing for an empty list.
                for (googleProfile in profile) {
                    resultJson.put("uid", googleProfile.userId)
                    resultJson.put("email", googleProfile.email)
                    resultJson.put("screen_name", googleProfile.displayName)
                    resultJson.put("picture", googleProfile.profileImageUrl)
                    break
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        listener.onComplete(result, resultJson)
    }
}
