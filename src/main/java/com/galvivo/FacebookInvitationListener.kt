/*
 * Reports the outcome of a Facebook invitation dialog by writing service, type, error_code,
 * error_msg and any invited ids into the request JSON it was built with, then passing that object
 * to the SocialHive listener. Success gives 0, a SocialFacebookCancelShowInvitation code gives
 * 2004, and other failures give 2003.
 */
package com.galvivo

import com.galvivo.social.provider.SocialV4ProviderAdapter.ShowInvitationDialogListener
import org.json.JSONArray
import org.json.JSONObject

class FacebookInvitationListener(private val requestJson: JSONObject, private val api_name: String, private val listener: SocialHive.SocialRequestListener) : ShowInvitationDialogListener {
    override fun onShowInvitationDialog(result: ResultAPI, invitedUserList: MutableList<String>?) {
        // This aliases requestJson rather than copying it, so fields already in the request come
        // back in the response and the caller's own object is changed.
        val responseJson = requestJson

        try {
            responseJson.put("service", "facebook")
            responseJson.put("type", api_name)

            if (result.isSuccess()) {
                responseJson.put("error_code", 0)
                responseJson.put("error_msg", result.getErrorMessage())

                // receivers is only set when at least one id came back.
                if (invitedUserList != null && invitedUserList.isNotEmpty()) {
                    val receivers = JSONArray()

                    for (receiverId in invitedUserList) {
                        receivers.put(receiverId)
                    }

                    responseJson.put("receivers", receivers)
                }
            } else {
                if (result.code == ResultAPI.Code.SocialFacebookCancelShowInvitation) {
                    responseJson.put("error_code", 2004)
                    responseJson.put("error_msg", result.getErrorMessage())
                } else {
                    responseJson.put("error_code", 2003)
                    responseJson.put("error_msg", result.getErrorMessage())
                }
            }
        } catch(e : Exception) {
            e.printStackTrace()
        }

        listener.onComplete(result, responseJson)
    }
}
