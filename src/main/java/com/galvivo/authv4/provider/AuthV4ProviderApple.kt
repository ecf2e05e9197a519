/*
 * Rejects Apple provider requests on this platform: login, the one-argument logout, getProfile and
 * getFriends each log a warning and then hand their listener a NOT_SUPPORTED result with code
 * AuthV4NotSupportedProviderType. Delivery always happens on the main thread, either through
 * toMainThread or by posting a block to mainThreadHandler, so the listener runs after the call has
 * returned.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

object AuthV4ProviderApple : AuthV4ProviderAdapter(AuthV4.ProviderType.APPLE) {
    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.w(AuthV4.TAG, "[Login] Apple is not supported provider.")
        AuthV4ProviderAdapter.toMainThread(
            ResultAPI(
                ResultAPI.NOT_SUPPORTED,
                ResultAPI.Code.AuthV4NotSupportedProviderType,
                "[Login] Apple is not supported provider."
            ), listener
        )
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.w(AuthV4.TAG, "[Logout] Apple is not supported provider.")
        AuthV4ProviderAdapter.toMainThread(
            ResultAPI(
                ResultAPI.NOT_SUPPORTED,
                ResultAPI.Code.AuthV4NotSupportedProviderType,
                "[Logout] Apple is not supported provider."
            ), listener
        )
    }

    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
    }

    override fun getProfile() {
        // Passes a null listener, so only the warning is logged and the safe call below skips
        // delivery.
        getProfile(null)
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.w(AuthV4.TAG, "[getProfile] Apple is not supported provider.")
        // Posted rather than run inline, so a caller on the main thread sees the result only after
        // this method returns.
        mainThreadHandler.post {
            listener?.onProviderGetProfileListener(
                ResultAPI(
                    ResultAPI.NOT_SUPPORTED,
                    ResultAPI.Code.AuthV4NotSupportedProviderType,
                    "[getProfile] Apple is not supported provider."
                )
            )
        }
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[getFriends] Apple is not supported provider.")
        mainThreadHandler.post {
            // No friend list exists for an unsupported provider, so null goes with the failure.
            listener.onProviderFriendsListener(
                ResultAPI(
                    ResultAPI.NOT_SUPPORTED,
                    ResultAPI.Code.AuthV4NotSupportedProviderType,
                    "[getFriends] Apple is not supported provider."
                ), null
            )
        }
    }

    override fun isProvisionalKey(): Boolean {
        return true
    }
}
