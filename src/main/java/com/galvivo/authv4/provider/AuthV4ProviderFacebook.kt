/*
 * Connects the Facebook SDK wrapper SocialFacebookImpl to the AuthV4 provider interface. Login
 * asks the SDK for the user's own profile, stores its uid in myProviderInfo and caches the profile
 * in profileFacebook, which getProfile later reads for the name and image. isLogIn and userToken
 * query the SDK on every read, so their backing fields only mirror the last read. SDK callback
 * results are remapped to AuthV4 codes and then delivered on the main thread, so getProfile has
 * data only after a successful login.
 */
package com.galvivo.authv4.provider

import android.text.TextUtils
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.SocialFacebook
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.social.SocialFacebookImpl

object AuthV4ProviderFacebook : AuthV4ProviderAdapter(AuthV4.ProviderType.FACEBOOK) {

    // Refreshed from the Facebook SDK connection state on every read.
    override var isLogIn: Boolean = false
        get() {
            // Writing the SDK state into the backing field means values set through the internal
            // setter last only until the next read.
            field = SocialFacebookImpl.getInstance().isConnected()
            return field
        }
        internal set

    override var userToken: String? = null
        get() {
            // Re-read on every access, so a token dropped by the SDK shows up here without any
            // logout call.
            field = SocialFacebookImpl.getInstance().getAccessToken()
            return field
        }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d(AuthV4.TAG, "[Provider Facebook] Login")

        SocialFacebookImpl.getInstance()
            .getMyProfile { resultAPI, list ->
                var resultAPI = resultAPI
                LoggerImpl.d(
                    AuthV4.TAG,
                    "[Provider Facebook] Login$resultAPI"
                )
                if (resultAPI.isSuccess() && list != null) {
                    // Only a result with exactly one profile is accepted; with two or more
                    // profiles, none of the values is updated.
                    if (list.isNotEmpty() && list.size == 1) {
                        myProviderInfo.providerUserId = list[0].uid
                        isLogIn = true
                        profileFacebook = list[0]
                    }
                    // A success whose list was empty, or had more than one entry, ends up here
                    // with no uid and is turned into RESPONSE_FAIL.
                    if (TextUtils.isEmpty(myProviderInfo.providerUserId)) {
                        resultAPI = ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.AuthV4FacebookInvalidResponseData,
                            "facebook profile uid is empty."
                        )
                    }
                } else {
                    // Only the cancel and profile-response codes are remapped; any other SDK
                    // failure reaches the listener unchanged.
                    when (resultAPI.code) {
                        ResultAPI.Code.SocialFacebookCancelGetProfile -> resultAPI = ResultAPI(
                            ResultAPI.CANCELED,
                            ResultAPI.Code.AuthV4FacebookCancel,
                            "Login is canceled!"
                        )
                        ResultAPI.Code.SocialFacebookResponseFailGetProfile -> resultAPI =
                            ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.AuthV4FacebookResponseError,
                                resultAPI.getErrorMessage()
                            )
                        else -> {}
                    }
                }
                LoggerImpl.d(
                    AuthV4.TAG,
                    "[Provider Facebook] providerInfo: $myProviderInfo"
                )
                // Every branch funnels into this single main-thread delivery.
                toMainThread(resultAPI, listener)
            }
    }

    /**
     * Clears the uid and login flag after disconnecting; the cached profileFacebook is left as it
     * is.
     */
    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.d(AuthV4.TAG, "[Provider Facebook] Logout")
        SocialFacebookImpl.getInstance().disconnect()
        myProviderInfo.providerUserId = ""
        isLogIn = false
        toMainThread(ResultAPI(), listener)
    }

    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        // With the flag set, this only disconnects and returns, without calling the listener or
        // clearing myProviderInfo.
        if (bRemoveProviderAlso) {
            SocialFacebookImpl.getInstance().disconnect()
            return
        }
        logout(listener)
    }

    override fun getProfile() {
        getProfile(null)
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.i(AuthV4.TAG, "[Provider $idpType] getProfile.")
        // Before any successful login this is null, so both userProfileImage and userName become
        // null.
        val profileFacebook = this.profileFacebook
        userProfileImage = profileFacebook?.profileImageUrl
        userName = profileFacebook?.username
        // The adapter's getProfile takes over from here, using the fields just filled in.
        super.getProfile(listener)
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.d(AuthV4.TAG, "[Provider Facebook] getFriends")
        SocialFacebookImpl.getInstance()
            .getFriends { resultAPI, list ->
                var resultAPI = resultAPI
                // Non-null, though possibly empty, on success and null on failure, so listeners
                // can tell the two cases apart.
                val facebookFriendsUids: ArrayList<String>?
                if (resultAPI.isSuccess()) {
                    facebookFriendsUids = ArrayList<String>()
                    // Having no friends still counts as success: the listener gets an empty list
                    // and a message noting zero friends.
                    if (list == null || list.isEmpty() || list.size <= 0) {
                        LoggerImpl.w(
                            AuthV4.TAG,
                            "[Provider Facebook] getFriends Friend : 0."
                        )
                        resultAPI = ResultAPI(
                            ResultAPI.SUCCESS,
                            ResultAPI.Code.Success,
                            "[Provider Facebook] getFriends Friend : 0."
                        )
                    } else {
                        for (profile in list) {
                            facebookFriendsUids.add(profile.uid)
                        }
                        resultAPI = ResultAPI()
                    }
                } else {
                    LoggerImpl.w(AuthV4.TAG, "[Provider Facebook] getFriends Fail.")
                    facebookFriendsUids = null
                    // Any SDK error is reported with the same friends-specific code, so the
                    // original code is not passed on.
                    resultAPI = ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.AuthV4FacebookResponseFailGetFriends,
                        "[Provider Facebook] getFriends Fail."
                    )
                }
                // Posted to the main thread like every other result from this object.
                mainThreadHandler.post {
                    listener.onProviderFriendsListener(
                        resultAPI,
                        facebookFriendsUids
                    )
                }
            }
    }

    override fun isProvisionalKey(): Boolean {
        return true
    }

    /**
     * Set only by login and read by getProfile.
     */
    private var profileFacebook: SocialFacebook.ProfileFacebook? = null
}
