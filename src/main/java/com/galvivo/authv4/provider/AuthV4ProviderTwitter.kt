/*
 * Declares the Twitter provider while supporting none of its operations and keeping no login
 * state. login, the one-argument logout, getProfile and getFriends each answer with NOT_SUPPORTED
 * and AuthV4NotSupportedProviderType. login and logout report through toMainThread, while
 * getProfile and getFriends post their errors via mainThreadHandler.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl

object AuthV4ProviderTwitter : AuthV4ProviderAdapter(AuthV4.ProviderType.TWITTER) {

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.w(AuthV4.TAG, "[Login] Twitter is not supported provider.")
        val msg = "[Login] Twitter is not supported provider."
        toMainThread(ResultAPI(ResultAPI.NOT_SUPPORTED, Code.AuthV4NotSupportedProviderType, msg), listener)
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.w(AuthV4.TAG, "[Logout] Twitter is not supported provider.")
        val msg = "[Logout] Twitter is not supported provider."
        toMainThread(ResultAPI(ResultAPI.NOT_SUPPORTED, Code.AuthV4NotSupportedProviderType, msg), listener)
    }

    /**
     * This returns without calling the listener, so a caller of this form gets no result, unlike
     * the one-argument logout.
     */
    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
    }

    override fun getProfile() {
        // A null listener means the posted error is delivered to no one.
        getProfile(null)
    }
    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.w(AuthV4.TAG, "[getProfile] Twitter is not supported provider.")
        val msg = "[getProfile] Twitter is not supported provider."
        mainThreadHandler.post {
            val error = ResultAPI(ResultAPI.NOT_SUPPORTED, Code.AuthV4NotSupportedProviderType, msg)
            listener?.onProviderGetProfileListener(error)
        }
    }

    override fun getFriends(listener: ProviderFriendsListener){
        LoggerImpl.w(AuthV4.TAG, "[getFriends] Twitter is not supported provider.")
        val msg = "[getFriends] Twitter is not supported provider."
        mainThreadHandler.post {
            val error = ResultAPI(ResultAPI.NOT_SUPPORTED, Code.AuthV4NotSupportedProviderType, msg)
            // The friends list is passed as null alongside the error.
            listener.onProviderFriendsListener(error, null)
        }
    }

    override fun isProvisionalKey(): Boolean {
        // This is true unconditionally, as in AuthV4ProviderSignInApple.
        return true
    }
}
