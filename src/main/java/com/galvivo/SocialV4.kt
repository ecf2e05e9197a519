/*
 * Exposes social provider entry points for community and photo sharing. Each public function logs
 * its arguments through LoggerImpl, forwards to SocialV4Impl, then logs a return. Results reach
 * the caller through the listener passed in, not through a return value.
 */
package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.socialv4.SocialV4Impl

object SocialV4 {

    /**
     * The simple class name, used as the log tag for every call in this object.
     */
    val TAG: String = SocialV4::class.java.simpleName

    /**
     * value is a fixed number per provider, not the ordinal, and the numbers jump from 4 to 13;
     * getStringValue renders it as text, so HUAWEI logs as "13".
     */
    enum class ProviderType (val value: Int, val description: String) {
        HIVE(1, "HIVE"),
        FACEBOOK(2, "FACEBOOK"),
        GOOGLE(3, "GOOGLE"),
        QQ(4, "QQ"),
        HUAWEI(13, "HUAWEI"),
        OPPO(14, "OPPO"),
        VIVO(15, "VIVO"),
        XIAOMI(16, "XIAOMI");

        fun getStringValue(): String {
            return value.toString()
        }
    }

    enum class ViewType {
        FullScreen, Frame
    }

    interface SocialV4ShowCommunityListener {
        fun onShowCommunity(result: ResultAPI)
    }


    /**
     * Same as the three-argument overload but always passes FullScreen; the return log is written
     * once SocialV4Impl.showCommunity returns.
     */
    fun showCommunity(providerType: ProviderType, listener: SocialV4ShowCommunityListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("ProviderType = %s, listener = %s", providerType.getStringValue(), listener));

        SocialV4Impl.showCommunity(providerType, ViewType.FullScreen, listener);

        LoggerImpl.apiReturnLog(TAG, "");
    }

    fun showCommunity(providerType: ProviderType, viewType: ViewType, listener: SocialV4ShowCommunityListener) {
        LoggerImpl.apiCalledLog(TAG,String.format("ProviderType = %s, viewType = %s, listener = %s", providerType.getStringValue(), viewType, listener));

        SocialV4Impl.showCommunity(providerType, viewType, listener);

        LoggerImpl.apiReturnLog(TAG, "");
    }

    interface SocialV4SharePhotoListener {
        fun onShare(result: ResultAPI)
    }

    /**
     * Takes no view type; only the provider and listener are passed through to
     * SocialV4Impl.sharePhoto.
     */
    fun sharePhoto(providerType: ProviderType, listener: SocialV4SharePhotoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("ProviderType = %s, listener = %s", providerType.getStringValue(), listener));

        SocialV4Impl.sharePhoto(providerType, listener)

        LoggerImpl.apiReturnLog(TAG, "");
    }
}
