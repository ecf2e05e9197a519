/*
 * Routes public SocialV4 calls to the registered provider adapters. showCommunity is supported
 * only for HIVE and sharePhoto only for FACEBOOK. Any other type gets NOT_SUPPORTED with
 * SocialInvalidParam, and a supported type with no adapter instance gets
 * SocialProviderNotInitialized. When an adapter exists, its result is forwarded unchanged to the
 * caller's listener. showShare opens a UI activity in the current screen orientation and keeps a
 * share dialog tied to that activity's lifecycle.
 */
package com.galvivo.socialv4

import android.content.Intent
import android.content.pm.ActivityInfo
import android.app.Activity
import android.os.Bundle
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.SocialV4
import com.galvivo.SocialV4.ProviderType
import com.galvivo.SocialV4.SocialV4SharePhotoListener
import com.galvivo.SocialV4.SocialV4ShowCommunityListener
import com.galvivo.SocialV4.ViewType
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.promotion.PromotionUAShareDialog
import com.galvivo.social.provider.SocialV4ProviderAdapter
import com.galvivo.social.provider.SocialV4ProviderAdapter.SharePhotoListener
import com.galvivo.social.provider.SocialV4ProviderAdapter.ShowCommunityListener
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Util

object SocialV4Impl {
    val TAG: String = SocialV4Impl::class.java.simpleName

    fun showCommunity(providerType: ProviderType, viewType: ViewType, listener: SocialV4ShowCommunityListener) {
        LoggerImpl.i(TAG, "Call showCommunity(providerType: ${providerType.getStringValue()}, viewType: ${viewType.name})")

        when (providerType) {
            ProviderType.HIVE -> {
                // A null adapter is reported as not initialized rather than as an invalid
                // parameter. This lets callers tell a supported type that is unavailable from an
                // unsupported one.
                val hiveProvider = SocialV4ProviderAdapter.getInstance(ProviderType.HIVE)
                if (hiveProvider == null) {
                    LoggerImpl.d(SocialV4.TAG, "SocialProvider is not initialized.")
                    listener.onShowCommunity(
                        ResultAPI(
                            ResultAPI.NOT_SUPPORTED,
                            ResultAPI.Code.SocialProviderNotInitialized
                        )
                    )
                } else {
                    // The anonymous listener converts the adapter's callback type to the public
                    // one and passes the result through unchanged.
                    hiveProvider.showCommunity(viewType, object : ShowCommunityListener {
                        override fun onShowCommunity(result: ResultAPI) {
                            listener.onShowCommunity(result)
                        }
                    })
                }
            }
            else -> {
                LoggerImpl.d(TAG, "showCommunity() ProviderType($providerType) is not supported")
                listener.onShowCommunity(
                    ResultAPI(
                        ResultAPI.NOT_SUPPORTED,
                        ResultAPI.Code.SocialInvalidParam
                    )
                )
            }
        }
    }

    fun sharePhoto(providerType: ProviderType, listener: SocialV4SharePhotoListener) {
        LoggerImpl.i(TAG, "Call sharePhoto(providerType: ${providerType.getStringValue()}")

        when (providerType) {
            ProviderType.FACEBOOK -> {
                // This follows the same lookup, null check and forwarding pattern as the HIVE
                // branch of showCommunity.
                val facebookProvider = SocialV4ProviderAdapter.getInstance(ProviderType.FACEBOOK)
                if (facebookProvider == null) {
                    LoggerImpl.d(SocialV4.TAG, "SocialProvider is not initialized.")
                    listener.onShare(
                        ResultAPI(
                            ResultAPI.NOT_SUPPORTED,
                            ResultAPI.Code.SocialProviderNotInitialized
                        )
                    )
                } else {
                    facebookProvider.sharePhoto(object : SharePhotoListener {
                        override fun onShare(result: ResultAPI) {
                            listener.onShare(result)
                        }
                    })
                }
            }
            else -> {
                LoggerImpl.d(TAG, "sharePhoto() ProviderType($providerType) is not supported")
                listener.onShare(
                    ResultAPI(
                        ResultAPI.NOT_SUPPORTED,
                        ResultAPI.Code.SocialInvalidParam
                    )
                )
            }
        }
    }

    fun showShare(inviteMessage: String, inviteLink: String) {
        val intent = Intent()
        // The orientation follows the most recent activity. A portrait screen maps to
        // SENSOR_PORTRAIT and anything else to SENSOR_LANDSCAPE, so the new activity keeps the
        // same family but can still rotate 180 degrees with the sensor.
        intent.putExtra(
            "hive_ui_activity_orientation",
            if (Util.isPortrait(HiveActivity.recentActivity)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        )

        // The dialog is built inside the launched activity's onCreate because it needs that
        // Activity instance as its host.
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, object : OnActivityLifecycle() {

            // This field is assigned only in onCreate. onDestroy reads it, so if onDestroy ran
            // without onCreate, the access would throw UninitializedPropertyAccessException.
            lateinit var promotionUAShareDialog: PromotionUAShareDialog

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                promotionUAShareDialog = PromotionUAShareDialog(
                    activity, inviteMessage, inviteLink, false,
                    object : Promotion.PromotionShareListener {
                        // The share result is only logged. showShare takes no listener and returns
                        // nothing, so its caller cannot learn the outcome.
                        override fun onPromotionShare(result: ResultAPI) {
                            LoggerImpl.i(TAG, "showShare ShareDialog's result : $result")
                        }
                    })
                promotionUAShareDialog.show()
            }

            override fun onDestroy(activity: Activity) {
                // When the activity is destroyed without isCalledFinish set, the dialog is
                // dismissed before the base onDestroy runs, so it does not stay attached to a
                // window that is going away.
                if (!isCalledFinish) {
                    promotionUAShareDialog.dismiss()
                }
                super.onDestroy(activity)
            }
        })
    }
}
