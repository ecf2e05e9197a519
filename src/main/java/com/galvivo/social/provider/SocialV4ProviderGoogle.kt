/*
 * Adapts the Google social singleton `SocialGoogleImpl` to the `SocialV4ProviderAdapter` contract
 * and registers itself under `ProviderType.GOOGLE`. Profile and friend requests convert each
 * `SocialGoogle.ProfileGoogle` into a `SocialV4GoogleProfile` before calling the caller's
 * listener. Connect and authorization callbacks turn null data into "". The `handle…Scheme`
 * methods build a JSON reply carrying `serviceName` and a request type, then pass it to a
 * `SocialSchemeListener`; the user-profile reply is filled in asynchronously. The player-id
 * request goes straight to the Play Games players client, using the last signed-in account.
 */
package com.galvivo.social.provider

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.games.Games
import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.SocialGoogle
import com.galvivo.SocialV4
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.SocialGoogleImpl
import org.json.JSONArray
import org.json.JSONObject

object SocialV4ProviderGoogle : SocialV4ProviderAdapter(SocialV4.ProviderType.GOOGLE) {
    init {
        // Registers this singleton in `providerMap` under its own provider type, so lookups by
        // type resolve here; this only happens once the object is first initialized.
        providerMap[providerType] = this
    }

    /**
     * Sent as the "service" field of every scheme reply this provider builds.
     */
    override val serviceName: String
        get() = "googleplus"

    override fun getPlayerName(): String {
        return SocialGoogleImpl.getInstance().playerName
    }

    /**
     * Returns the Int given back by `getMyProfile`, while the listener is called later with the
     * converted list.
     */
    override fun getMyGoogleProfile(listener: SocialV4GoogleProfileListener): Int {
        return SocialGoogleImpl.getInstance().getMyProfile(object : SocialGoogleImpl.SocialProfileGoogleListener {
            override fun onProfile(result: ResultAPI, profileFriends: ArrayList<SocialGoogle.ProfileGoogle>?) {
                // The list starts empty, so a null `profileFriends` reaches the listener as an
                // empty list rather than null.
                val list: ArrayList<SocialV4GoogleProfile> = arrayListOf()
                profileFriends?.let {
                    for (profileGoogle: SocialGoogle.ProfileGoogle in it) {
                        val socialGoogleProfile: SocialV4GoogleProfile = SocialV4GoogleProfile().apply {
                            userId = profileGoogle.userId
                            email = profileGoogle.email
                            displayName = profileGoogle.displayName
                            profileImageUrl = profileGoogle.profileImageUrl
                        }
                        list.add(socialGoogleProfile)
                    }
                }
                // The result is passed through unchanged, so a failed call still reaches the
                // listener, with an empty list.
                listener.onProfile(result, list)
            }
        })
    }

    /**
     * Uses the same field-by-field conversion as `getMyGoogleProfile`, but over the friends list.
     */
    override fun getGoogleFriends(listener: SocialV4GoogleProfileListener): Int {
        return SocialGoogleImpl.getInstance().getFriends(object: SocialGoogleImpl.SocialProfileGoogleListener {
            override fun onProfile(result: ResultAPI, profileFriends: ArrayList<SocialGoogle.ProfileGoogle>?) {
                val list: ArrayList<SocialV4GoogleProfile> = arrayListOf()
                profileFriends?.let {
                    for (profileGoogle: SocialGoogle.ProfileGoogle in it) {
                        val socialGoogleProfile: SocialV4GoogleProfile = SocialV4GoogleProfile().apply{
                            userId = profileGoogle.userId
                            email = profileGoogle.email
                            displayName = profileGoogle.displayName
                            profileImageUrl = profileGoogle.profileImageUrl
                        }
                        list.add(socialGoogleProfile)
                    }
                }
                listener.onProfile(result, list)
            }
        })
    }

    override fun requestSocialConnect(listener: SocialV4RequestListener): Int {
        return SocialGoogleImpl.getInstance().requestSocialConnect(object: SocialGoogle.SocialRequestListener {
            override fun onComplete(result: ResultAPI, data: String?) {
                // Null and empty data both become "", so listeners of this adapter never receive
                // null.
                if (data.isNullOrEmpty()) {
                    listener.onComplete(result, "")
                } else {
                    listener.onComplete(result, data)
                }
            }
        })
    }

    override fun isConnected(): Boolean {
        return SocialGoogleImpl.getInstance().isConnected
    }

    /**
     * Follows the same null-to-"" rule as `requestSocialConnect` and returns whatever Int
     * `SocialGoogleImpl` gives back.
     */
    override fun isAuthorized(listener: SocialV4RequestListener) : Int {
        return SocialGoogleImpl.getInstance().isAuthorized(object: SocialGoogle.SocialRequestListener {
            override fun onComplete(result: ResultAPI, data: String?) {
                if (data.isNullOrEmpty()) {
                    listener.onComplete(result, "")
                } else {
                    listener.onComplete(result, data)
                }
            }
        })
    }

    override fun disconnect() {
        SocialGoogleImpl.getInstance().disconnect()
    }

    override fun isGooglePlayServicesAvailable(): Boolean = Android.isGooglePlayServicesAvailable(Configuration.context)

    override fun isGamesV2(): Boolean = ConfigurationImpl.canAccessGoogleGamesV2()

    /**
     * The Games player id of the Google account signed in on the device, as {"google_player_id": id};
     * "" with a failed result when no account is signed in or the id can't be read.
     */
    override fun requestPlayerId(listener: SocialV4RequestListener) {
        // With no signed-in account, the elvis branch reports a fail result with "" and returns
        // before any Games client is made.
        val account = GoogleSignIn.getLastSignedInAccount(Configuration.context)
            ?: return listener.onComplete(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialGoogleResponseFailConnect, "no Google account"), "")
        // The reply arrives asynchronously when the task completes. On success the data is a JSON
        // string such as {"google_player_id":"abc"}; otherwise it is "", and the exception's text
        // becomes the result message.
        Games.getPlayersClient(Configuration.context, account).currentPlayerId.addOnCompleteListener { task ->
            if (task.isSuccessful) listener.onComplete(ResultAPI(), JSONObject().put("google_player_id", task.result).toString())
            else listener.onComplete(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialGoogleResponseFailConnect, "${task.exception}"), "")
        }
    }

    /**
     * Always reports `HUB_E_SUCCESS`, with "is_authorized" set to 1 when connected and 0
     * otherwise.
     */
    override fun handleSocialIsAuthorizedScheme(listener: SocialSchemeListener) {
        val response = JSONObject()
        try {
            response.put("service", serviceName)
            response.put("type", "social/is_authorized")
            response.put("error_code", HUB_E_SUCCESS)
            response.put("is_authorized", if (isConnected()) 1 else 0)
        } catch (e: Exception) {
            LoggerImpl.w("handleSocialIsAuthorizedScheme e:${e.message}")
        }
        listener.onResult(response)
    }

    /**
     * Disconnects only when connected. "result" is 1 when a disconnect happened and 0 when there
     * was nothing to log out.
     */
    override fun handleSocialLogoutScheme(listener: SocialSchemeListener) {
        val response = JSONObject()
        try {
            response.put("service", serviceName)
            response.put("type", "social/logout")
            response.put("error_code", HUB_E_SUCCESS)
            if (isConnected()) {
                disconnect()
                response.put("result", 1)
            } else {
                response.put("result", 0)
            }
        } catch (e: Exception) {
            LoggerImpl.w("handleSocialLogoutScheme e:${e.message}")
        }
        listener.onResult(response)
    }

    override fun handleSocialRequestUserProfileScheme(listener: SocialSchemeListener) {
        // The reply is built inside the profile callback, so the listener fires only after
        // `getMyProfile` answers.
        SocialGoogleImpl.getInstance().getMyProfile { result: ResultAPI, list: ArrayList<SocialGoogle.ProfileGoogle>? ->
            val response = JSONObject()
            try {
                response.put("service", serviceName)
                response.put("type", "social/request_user_profile")
                // Success needs a successful result and exactly one profile. For example, zero
                // profiles, two profiles or a failed result all yield `HUB_E_SOCIAL_NOTSUP` with
                // no profile fields.
                if (result.isSuccess() && !list.isNullOrEmpty() && list.size == 1) {
                    val profile: SocialGoogle.ProfileGoogle = list[0]
                    response.put("uid", profile.userId)
                    response.put("email", profile.email)
                    response.put("username", profile.displayName)
                    response.put("picture", profile.profileImageUrl)
                    response.put("error_code", HUB_E_SUCCESS)
                } else {
                    response.put("error_code", HUB_E_SOCIAL_NOTSUP)
                }
            } catch (e: Exception) {
                LoggerImpl.w("handleSocialRequestUserProfileScheme e:${e.message}")
            }
            listener.onResult(response)
        }
    }

    /**
     * The reply always carries an empty "friends" array and sets no "error_code".
     */
    override fun handleSocialRequestFriendsScheme(listener: SocialSchemeListener) {
        val response = JSONObject()
        try {
            response.put("service", serviceName)
            response.put("type", "social/request_friends")
            response.put("friends", JSONArray())
        } catch (e: Exception) {
            LoggerImpl.w("handleSocialRequestFriendsScheme e:${e.message}")
        }
        listener.onResult(response)
    }
}
