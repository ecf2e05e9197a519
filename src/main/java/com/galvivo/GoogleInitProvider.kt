/*
 * Registers the Google auth, social and game providers whenever the HIVE lifecycle reports that
 * setup or initialization has finished. When the provider is created, it also installs an FCM
 * remote push extension and the Google Play market provider right away, without waiting for those
 * events. onCreate returns false after these steps.
 */
package com.galvivo

import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderGoogle
import com.galvivo.base.MarketProviderAdapter
import com.galvivo.game.provider.GameV4ProviderAdapter
import com.galvivo.game.provider.GameV4ProviderGoogle
import com.galvivo.push.BaseRemotePush
import com.galvivo.push.PushImpl
import com.galvivo.push.fcm.FCM
import com.galvivo.social.provider.SocialV4ProviderAdapter
import com.galvivo.social.provider.SocialV4ProviderGoogle
import com.galvivo.standalone.HiveLifecycle

class GoogleInitProvider : HiveCoreInitProvider() {
    override fun onCreate(): Boolean {
        HiveLifecycle.registerHiveLifecycleListeners(object : HiveLifecycle.HiveLifecycleListener {
            override fun onSetupFinished() {
                getProviderGoogle()
            }

            override fun onInitializeFinished() {
                getProviderGoogle()
            }
        })

        // Configuration.context is read during onCreate. Unless a HiveActivity is already
        // initialized, it comes from HiveCoreInitProvider.initContext, which this call then relies
        // on.
        BaseRemotePush.setExtensionRemotePush(
            PushImpl.RemotePushType.FCM,
            FCM(Configuration.context.applicationContext, PushImpl.RemotePushType.FCM)
        )

        MarketProviderAdapter.setMarketProvider(
            MarketProviderAdapter.ProviderType.GOOGLE_PLAY,
            MarketGooglePlay()
        )
        return false
    }

    /**
     * Binds the GOOGLE type in the auth, social and game adapters; it runs again on each lifecycle
     * event that calls it.
     */
    fun getProviderGoogle() {
        AuthV4ProviderAdapter.setExtAuthV4Provider(
            AuthV4.ProviderType.GOOGLE,
            AuthV4ProviderGoogle
        )
        SocialV4ProviderAdapter.setExternalSocialV4Provider(
            SocialV4.ProviderType.GOOGLE,
            SocialV4ProviderGoogle
        )
        GameV4ProviderAdapter.setExtGameProvider(
            GameV4.ProviderType.GOOGLE,
            GameV4ProviderGoogle
        )
    }
}
