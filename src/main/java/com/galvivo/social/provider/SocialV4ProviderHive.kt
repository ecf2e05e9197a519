/*
 * Shows the community web page for `ProviderType.HIVE` and registers itself in `providerMap` on
 * first use. `showCommunity` requires a signed-in player, then picks the configured or default
 * URL. For one matching host it builds a JSON POST body of app, device and player fields. The page
 * opens as a fullscreen or framed `HiveUi` with two private clients: one handles the share scheme
 * through `SocialV4Impl.showShare`, and one routes file-chooser requests to `HivePicture`. The
 * connection methods are fixed stubs: always connected, authorization returns 0 and disconnect
 * does nothing.
 */
package com.galvivo.social.provider

import android.app.Activity
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialV4
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.HivePicture
import com.galvivo.socialv4.SocialV4Impl
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Scheme
import com.galvivo.ui.common.HiveUi
import com.galvivo.ui.common.model.HiveCustomViewBannerData
import com.galvivo.ui.common.model.HiveFullscreenViewData
import com.galvivo.ui.common.model.OnClosedListener
import com.galvivo.ui.common.view.HiveCustomViewBanner
import java.net.URLDecoder
import kotlin.text.Charsets
import org.json.JSONObject

object SocialV4ProviderHive : SocialV4ProviderAdapter(SocialV4.ProviderType.HIVE) {
    init {
        providerMap[providerType] = this
    }

    override val serviceName: String
        get() = providerType.name

    override fun showCommunity(viewType: SocialV4.ViewType, listener: ShowCommunityListener) {
        val playerInfo: AuthV4.PlayerInfo? = AuthV4Impl.getPlayerInfo()

        // Without player info nothing is shown; the listener gets CANCELED with
        // `SocialNeedSignIn`.
        if (playerInfo == null) {
            LoggerImpl.d("[SocialV4ProviderHive] PlayerInfo is null. Need signIn")
            listener.onShowCommunity(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialNeedSignIn))
            return
        }

        val activity: Activity = HiveActivity.getRecentActivity()
        // A blank configured URL falls back to the default community page
        val url: String = Configuration.getHiveCommunityUrl().takeIf { it.isNotBlank() }
                ?: UrlManager.CommunityWeb.view

        var postData: String = ""
        // The POST body is built only when the URL contains this host string; for any other URL
        // `postData` stays "".
        if(url.contains("publisher.example")) {
            postData = JSONObject().putCI().run {
                val did = Property.INSTANCE.getValue("authv4.did")
                // Because `run` is inline, the `return` in the catch leaves `showCommunity`
                // itself, after reporting `INVALID_PARAM`, so no view opens.
                try {
                    put(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
                    put(HiveKeys.KEY_did, did)
                    put(HiveKeys.KEY_sdk_version, "4.16.0.4")
                    put(HiveKeys.KEY_os_version, Android.getOSVersion())
                    put(HiveKeys.KEY_os_api_level, Android.getOSVersionCode().toString())
                    put(HiveKeys.KEY_os, Platform.platform)
                    put(HiveKeys.KEY_device_model, Android.getDeviceModel())
                    put(HiveKeys.KEY_country, Android.country)
                    put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())
                    // The signed-in player's id and token travel in the body, which ties the page
                    // session to that player.
                    put(HiveKeys.KEY_player_id, playerInfo.playerId)
                    put(HiveKeys.KEY_player_token, playerInfo.playerToken)
                }
                catch (e: Exception) {
                    LoggerImpl.d(SocialV4Impl.TAG, "showCommunity() Invalid post data. ${e.message}")
                    listener.onShowCommunity(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialInvalidParam))
                    return
                }

                this
            }.toString()
        }

        // Fresh clients are created for each call, so no web view state is shared between
        // openings.
        val socialV4WebViewClient = SocialV4WebViewClient()
        val socialChromeClient = SocialV4ChromeClient()
        val onClosedListener = object : OnClosedListener {
            // Closing the view always reports SUCCESS; the listener is not called when the page
            // merely loads.
            override fun onClosed() {
                listener.onShowCommunity(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success))
            }
        }

        when (viewType) {
            SocialV4.ViewType.FullScreen -> {
                val data: HiveFullscreenViewData = HiveFullscreenViewData(url, postData, socialV4WebViewClient, socialChromeClient)
                HiveUi(activity, data).addOnClosedListener(onClosedListener).show()
            }
            SocialV4.ViewType.Frame -> {
                // The three hex colour strings are passed in the order `ViewAppearance` takes
                // them.
                val appearance = HiveCustomViewBanner.ViewAppearance("#2A84D8", "#000000", "#61676d")
                val data = HiveCustomViewBannerData(appearance, url, postData, socialV4WebViewClient, socialChromeClient)
                HiveUi(activity, data).addOnClosedListener(onClosedListener).show()
            }
            else -> {}
        }
    }

    override fun disconnect() {}

    /**
     * Returns 0 at once and never calls the listener.
     */
    override fun isAuthorized(listener: SocialV4RequestListener): Int {
        return 0
    }

    override fun isConnected(): Boolean {
        return true
    }

    private class SocialV4WebViewClient : HiveWebViewClient() {
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.d("[SocialV4WebViewClient] schemeEvent: $scheme")

            var isConsumed = false
            if (scheme.scheme == "hivesocial" && scheme.host == "sharesns"){
                LoggerImpl.d("[SocialV4WebViewClient] schemeEvent handle \"sharesns\"")
                // A missing or non-string title becomes "".
                val title = scheme.parameter["title"] as String? ?: ""
                val url =
                    (scheme.parameter["url"] as String?)?.let {
                        try {
                            val decoded = URLDecoder.decode(it, Charsets.UTF_8.name())
                            decoded
                        } catch (e: Exception) {
                            LoggerImpl.d("[SocialV4WebViewClient] schemeEvent handle \"sharesns\"\n exception: ${e.message}")
                            ""
                        }
                    } ?: run {
                        LoggerImpl.d("[SocialV4WebViewClient] schemeEvent handle url is null")
                        ""
                    }

                // The share sheet is shown even when both title and url end up empty, and the link
                // counts as handled.
                SocialV4Impl.showShare(title, url)
                isConsumed = true
            }
            else {
                // For schemes other than sharesns, the base client's answer decides whether the
                // WebView still loads the link.
                isConsumed = super.schemeEvent(view, scheme)
            }

            return isConsumed
        }
    }

    private class SocialV4ChromeClient : android.webkit.WebChromeClient() {

        /**
         * Always returns true, telling the WebView that this chooser owns `filePathCallback` and
         * will answer it.
         */
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {

            LoggerImpl.i("[SocialV4ChromeClient] Call SocialV4ChromeClient.onShowFileChooser()")

            HivePicture.getPictureFromChooser(object : HivePicture.ChooserResultListener {
                override fun onChooserResult(result: ResultAPI, uri: Uri?) {

                    LoggerImpl.i("[SocialV4ChromeClient] HivePicture.onChooserResult()\nResultAPI: $result Uri: $uri")

                    // The callback gets a one-element array only when the result succeeded and a
                    // Uri came back. In every other case it gets null, which the WebView treats as
                    // a cancelled choice, so the chooser can be opened again.
                    uri?.let {
                        if(result.isSuccess()) {
                            filePathCallback?.onReceiveValue(arrayOf<Uri>(it))
                        } else {
                            filePathCallback?.onReceiveValue(null)
                        }
                    } ?: run {
                        filePathCallback?.onReceiveValue(null)
                    }
                }
            })
            return true
        }
    }
}
