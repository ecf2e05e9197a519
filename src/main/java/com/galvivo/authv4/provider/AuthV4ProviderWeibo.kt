/*
 * Implements the Weibo provider as a stateless stub singleton: every operation logs a warning
 * through LoggerImpl and reports a NOT_SUPPORTED ResultAPI with AuthV4NotSupportedProviderType.
 * Results reach listeners on the main thread, either through toMainThread or by posting to
 * mainThreadHandler directly. No state is kept, so calls may come in any order.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

object AuthV4ProviderWeibo : AuthV4ProviderAdapter(AuthV4.ProviderType.WEIBO) {

    // Weibo는 지원하지 않는 provider이므로,
    // 모든 요청에 경고 로그를 남기고 NOT_SUPPORTED 결과를 돌려줍니다.

    override fun login(listener: ProviderLoginListener) {
        val errorMessage = "[Login] Weibo is not supported provider."
        LoggerImpl.w(AuthV4.TAG, errorMessage)
        AuthV4ProviderAdapter.toMainThread(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, errorMessage), listener)
    }

    override fun logout(listener: ProviderLogoutListener) {
        val errorMessage = "[Logout] Weibo is not supported provider."
        LoggerImpl.w(AuthV4.TAG, errorMessage)
        AuthV4ProviderAdapter.toMainThread(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, errorMessage), listener)
    }

    /**
     * The bRemoveProviderAlso flag is ignored, and both logout overloads report the same result.
     */
    override fun logout(logoutLstener: ProviderLogoutListener, bRemoveProviderAlso: Boolean)
    {
        logout(logoutLstener)
    }

    /**
     * Returns true for this provider without any condition.
     */
    override fun isProvisionalKey(): Boolean {
        return true
    }

    /**
     * Passing null means only the warning is logged and nothing is posted.
     */
    override fun getProfile() {
        getProfile(null)
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        val errorMessage = "[getProfile] Weibo is not supported provider."
        LoggerImpl.w(AuthV4.TAG, errorMessage)
        // A null listener gets no callback, since the result would have nowhere to go.
        if (listener != null) {
            AuthV4ProviderAdapter.mainThreadHandler.post {
                listener.onProviderGetProfileListener(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, errorMessage))
            }
        }
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        val errorMessage = "[getFriends] Weibo is not supported provider."
        LoggerImpl.w(AuthV4.TAG, errorMessage)
        AuthV4ProviderAdapter.mainThreadHandler.post {
            // The friend list is null because nothing is fetched.
            listener.onProviderFriendsListener(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, errorMessage), null)
        }
    }
}
