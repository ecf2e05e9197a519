/*
 * Registers the Facebook providers with the auth and social adapters when the HIVE lifecycle
 * reports that setup or initialization has finished. onCreate only installs the lifecycle listener
 * and returns false. Both callbacks call getProviderFacebook, so registration runs again on each
 * of those events.
 */
package com.galvivo

import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderFacebook
import com.galvivo.social.provider.SocialV4ProviderAdapter
import com.galvivo.social.provider.SocialV4ProviderFacebook
import com.galvivo.standalone.HiveLifecycle

/**
 * FacebookInitProvider class for Facebook
 */
class FacebookInitProvider : HiveCoreInitProvider() {
    override fun onCreate(): Boolean {
        HiveLifecycle.registerHiveLifecycleListeners(object : HiveLifecycle.HiveLifecycleListener {
            override fun onSetupFinished() {
                getProviderFacebook()
            }

            override fun onInitializeFinished() {
                getProviderFacebook()
            }
        })
        return false
    }

    /**
     * Binds the FACEBOOK provider type to AuthV4ProviderFacebook in the auth adapter and to
     * SocialV4ProviderFacebook in the social adapter.
     */
    fun getProviderFacebook() {
        AuthV4ProviderAdapter.setExtAuthV4Provider(
            AuthV4.ProviderType.FACEBOOK,
            AuthV4ProviderFacebook
        )
        SocialV4ProviderAdapter.setExternalSocialV4Provider(
            SocialV4.ProviderType.FACEBOOK,
            SocialV4ProviderFacebook
        )
    }
}
