package com.galvivo.promotion

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.prilerex.hivecore.startActivityCatching
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Scheme
import com.galvivo.ui.Util
import com.galvivo.ui.promotion.PromotionReviewDialog
import com.galvivo.ui.promotion.PromotionView
import com.galvivo.ui.promotion.PromotionViewImageBanner
import com.galvivo.ui.promotion.customreview.CustomReview
import com.galvivo.ui.promotion.customreview.PromotionCustomReview
import com.galvivo.ui.promotion.customreview.PromotionCustomReviewListener
import com.galvivo.ui.promotion.model.Review
import com.galvivo.ui.promotion.news.BannerList
import com.galvivo.ui.promotion.news.Navigation
import com.galvivo.ui.promotion.news.NewsV2Activity
import com.galvivo.userengagement.UserEngagementCoupon
import com.galvivo.userengagement.UserEngagementEvent
import org.json.JSONArray
import org.json.JSONObject

/**
 * Promotion API implementation: promotion and custom views (PromotionDialog), news (NewsV2Activity),
 * review, exit, offerwall, banners, badges, user acquisition, video results and user engagement.
 */
object PromotionImpl {

    /**
     * Maps the path of an interwork URI to its API; the target decides which views handleScheme
     * closes first.
     */
    enum class InterworkApi(val value: String, val interworkTarget: InterworkTarget) {
        AUTHLOGIN("/authlogin", InterworkTarget.AUTH),
        SOCIALINQUIRY("/socialinquiry", InterworkTarget.SOCIAL),
        SOCIALMYINQUIRY("/socialmyinquiry", InterworkTarget.SOCIAL),
        SOCIALPROFILE("/socialprofile", InterworkTarget.SOCIAL),
        PROMOTIONSHOW("/promotionshow", InterworkTarget.PROMOTION),
        OFFERWALLSHOW("/offerwallshow", InterworkTarget.PROMOTION),
        PROMOTIONCOUPON("/promotioncoupon", InterworkTarget.USERENGAGEMENT),
        IAPUPDATED("/iapupdated", InterworkTarget.IAP),
        IAPPURCHASE("/iappurchase", InterworkTarget.IAP),
        IAPPROMOTE("/iappromote", InterworkTarget.IAP),
        PROMOTIONCOMPANION("/promotion/companion", InterworkTarget.PROMOTION);

        companion object {
            /**
             * Exact match on the path; an unlisted path gives null, which handleInterwork treats
             * as not started.
             */
            @JvmStatic
            fun getInterworkApi(value: String): InterworkApi? = values().firstOrNull { it.value == value }
        }
    }

    enum class InterworkTarget(val value: String) {
        AUTH("/auth"), SOCIAL("/social"), PROMOTION("/promotion"), USERENGAGEMENT("/userengagement"), GAME("/game"), IAP("/iap")
    }

    /**
     * Math.abs keeps the request code non-negative, and onActivityResult matches on this same
     * value.
     */
    @JvmField
    val YOUTUBE_VIDEO_PLAY_REQUEST = Math.abs("YOUTUBE_VIDEO_PLAY_REQUEST".hashCode())

    private val TAG = Promotion.TAG
    private var isLoggedIn = false
    private var isReadyToProcess = false
    /**
     * True between the BEGIN and FINISH events of one run through the event queue.
     */
    private var isRunningHandleEvent = false

    private var promotionDialog: PromotionDialog? = null
    private var promotionDialogOfferwall: PromotionDialog? = null
    /**
     * Guard against a second review popup; only a button press through reviewClosed clears it.
     */
    private var showingReview = false
    /**
     * Guard against a second exit popup; only exitClosed clears it.
     */
    private var showingExit = false

    private var engagementListener: Promotion.EngagementListener? = null
    /**
     * Events from processURI wait here until login and engagement ready; handleEvents takes them
     * from the front.
     */
    private val userEngagementEvents = ArrayList<UserEngagementEvent>()

    /**
     * Views are made and info listeners answered on the main thread, whatever thread a network
     * callback runs on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun notInitialized(): Boolean = !HiveLifecycle.isSdkSetup()

    private fun responseError(message: String) = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionServerResponseError, message)

    // 초기화: offerwall 상태를 기록하고 cpi 를 보낸다.
    fun initialize() {
        // The stored state lets getOfferwallState answer without a request; only a first entry of
        // the offerwall type is stored.
        PromotionNetwork.init(null, Promotion.PromotionWebviewType.OFFERWALL, false) { init, _, list ->
            if (!init.response.isSuccess) {
                LoggerImpl.w(TAG, "[initialize] init failed : ${init.response.resultMessage}")
            } else if (list.isNotEmpty() && list[0].typeWebView == Promotion.PromotionWebviewType.OFFERWALL.value) {
                Property.INSTANCE.setValue(PromotionKeys.OFFERWALL_STATE, list[0].state.toString())
                Property.INSTANCE.writeProperties()
            }
        }
        // Accounts without a vid type are reported as v4.
        PromotionNetwork.cpi(HiveLifecycle.account.vidType ?: "v4") {
            LoggerImpl.i(TAG, "[initialize] cpi : ${it.response.isSuccess}")
        }
    }

    @JvmStatic
    fun showPromotion(type: Promotion.PromotionViewType, isForced: Boolean, menu: String?, listener: Promotion.PromotionViewListener) {
        if (notInitialized()) {
            listener.onPromotionView(ResultAPI(ResultAPI.Code.PromotionNotInitialized, ""), Promotion.PromotionViewResultType.CLOSED)
            return
        }
        // Opening news or notice is memorized so their badges are hidden afterwards (see
        // getBadgeInfo); news leaves here for NewsV2Activity.
        val webviewType = when (type) {
            Promotion.PromotionViewType.NEWS -> {
                PromotionBadgeManager.memorizeContentsRequest(Promotion.PromotionBadgeTarget.NEWS, null)
                showNews(menu, listener)
                return
            }
            Promotion.PromotionViewType.NOTICE -> {
                PromotionBadgeManager.memorizeContentsRequest(Promotion.PromotionBadgeTarget.NOTICE, null)
                Promotion.PromotionWebviewType.NOTICE
            }
            else -> Promotion.PromotionWebviewType.BANNER
        }
        // Banners are never forced.
        val showAlways = isForced && webviewType != Promotion.PromotionWebviewType.BANNER
        // isForced goes to the request unchanged even for banners; only the dialog gets
        // showAlways.
        PromotionNetwork.init(null, webviewType, isForced) { init, _, list ->
            if (!init.response.isSuccess) {
                listener.onPromotionView(responseError(init.response.resultMessage), Promotion.PromotionViewResultType.CLOSED)
            } else {
                // Each image is waited for in turn, so the dialog is posted only after every image
                // has loaded or failed.
                preloadBannerImages(init.response.imageList)
                showDialog(list, showAlways, false, listener)
            }
        }
    }

    @JvmStatic
    fun showCustomContents(type: Promotion.PromotionCustomType, contentKey: String, useDefaultWindow: Boolean, listener: Promotion.PromotionViewListener) {
        if (notInitialized()) {
            listener.onPromotionView(ResultAPI(ResultAPI.Code.PromotionNotInitialized, ""), Promotion.PromotionViewResultType.CLOSED)
            return
        }
        // A blank key is refused before anything is memorized or requested.
        if (contentKey.isBlank()) {
            listener.onPromotionView(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.PromotionInvalidResponseData, "content_key is empty"), Promotion.PromotionViewResultType.CLOSED)
            return
        }
        // Only board and view opens are memorized for badges.
        when (type) {
            Promotion.PromotionCustomType.BOARD -> PromotionBadgeManager.memorizeContentsRequest(Promotion.PromotionBadgeTarget.CUSTOMBOARD, contentKey)
            Promotion.PromotionCustomType.VIEW -> PromotionBadgeManager.memorizeContentsRequest(Promotion.PromotionBadgeTarget.CUSTOMVIEW, contentKey)
            else -> {}
        }
        // DIRECT needs no init request: one full-screen entry for the direct URL is built here
        // with the content key.
        if (type == Promotion.PromotionCustomType.DIRECT) {
            val direct = JSONObject().put("url", UrlManager.PromotionV2.direct).put("type_webview", Promotion.PromotionWebviewType.DIRECT.value)
                .put("content_key", contentKey).put("style", "fullscreen")
            showDialog(arrayListOf(PromotionNetwork.WebViewInfo(direct)), false, false, listener)
            return
        }
        PromotionNetwork.init(contentKey, webviewTypeOf(type), false) { init, _, list ->
            if (!init.response.isSuccess) {
                listener.onPromotionView(responseError(init.response.resultMessage), Promotion.PromotionViewResultType.CLOSED)
            } else {
                showDialog(list, false, false, listener)
            }
        }
    }

    /**
     * Exhaustive: a new custom type does not compile until it is mapped here.
     */
    private fun webviewTypeOf(type: Promotion.PromotionCustomType) = when (type) {
        Promotion.PromotionCustomType.BOARD -> Promotion.PromotionWebviewType.CUSTOM_BOARD
        Promotion.PromotionCustomType.VIEW -> Promotion.PromotionWebviewType.CUSTOM_VIEW
        Promotion.PromotionCustomType.SPOT -> Promotion.PromotionWebviewType.SPOT
        Promotion.PromotionCustomType.DIRECT -> Promotion.PromotionWebviewType.DIRECT
    }

    @JvmStatic
    fun showOfferwall(listener: Promotion.PromotionViewListener) {
        if (notInitialized()) {
            listener.onPromotionView(ResultAPI(ResultAPI.Code.PromotionNotInitialized, ""), Promotion.PromotionViewResultType.CLOSED)
            return
        }
        PromotionNetwork.init(null, Promotion.PromotionWebviewType.OFFERWALL, false) { init, _, list ->
            if (!init.response.isSuccess) {
                listener.onPromotionView(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionNetworkErrorShowOfferwall, init.response.resultMessage), Promotion.PromotionViewResultType.CLOSED)
                return@init
            }
            // Unlike initialize, the first entry's state is stored whatever its web view type.
            list.firstOrNull()?.let {
                Property.INSTANCE.setValue(PromotionKeys.OFFERWALL_STATE, it.state.toString())
                Property.INSTANCE.writeProperties()
            }
            showDialog(list, false, true, listener)
        }
    }

    /**
     * UNKNOWN until initialize or showOfferwall has stored a state, or when the stored value is
     * neither 0 nor 1.
     */
    fun getOfferwallState(): Promotion.OfferwallState = when (Property.INSTANCE.getValue(PromotionKeys.OFFERWALL_STATE)) {
        "0" -> Promotion.OfferwallState.DISABLED
        "1" -> Promotion.OfferwallState.ENABLED
        else -> Promotion.OfferwallState.UNKNOWN
    }

    // PromotionDialog 를 메인 스레드에서 만들고 보여준다.
    private fun showDialog(list: ArrayList<PromotionNetwork.WebViewInfo>, isForced: Boolean, isOfferwall: Boolean, listener: Promotion.PromotionViewListener) {
        mainHandler.post { showDialogNow(list, isForced, isOfferwall, listener) }
    }

    private fun showDialogNow(list: ArrayList<PromotionNetwork.WebViewInfo>, isForced: Boolean, isOfferwall: Boolean, listener: Promotion.PromotionViewListener) {
        // One dialog of each kind: an offerwall may be open beside a promotion dialog, but a
        // second of the same kind is refused.
        if ((if (isOfferwall) promotionDialogOfferwall else promotionDialog) != null) {
            listener.onPromotionView(ResultAPI(ResultAPI.Code.PromotionAlreadyShowing, "Duplicated call"), Promotion.PromotionViewResultType.CLOSED)
            return
        }
        // lateinit because the listener and scheme handler use the dialog they are passed to; they
        // must not be called before build returns.
        lateinit var dialog: PromotionDialog
        val dialogListener = object : PromotionDialog.PromotionDialogListener {
            override fun onDialogShow() = listener.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.OPENED)
            // The slot is cleared before the listener hears CLOSED, so a show call made from the
            // listener is not refused as a duplicate.
            override fun needDialogClosed(result: ResultAPI) {
                if (isOfferwall) {
                    dialog.dismissOfferwall()
                    promotionDialogOfferwall = null
                } else {
                    dialog.dismissMercury()
                    promotionDialog = null
                }
                listener.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
            }
            override fun needDialogClosed(result: ResultAPI, scheme: String) {
                // The scheme is queued only after the dialog is closed and CLOSED is reported.
                needDialogClosed(result)
                processURI(scheme)
            }
            override fun onPlaybackStart(result: ResultAPI) = listener.onPromotionView(result, Promotion.PromotionViewResultType.START_PLAYBACK)
            override fun onPlaybackFinish(result: ResultAPI) = listener.onPromotionView(result, Promotion.PromotionViewResultType.FINISH_PLAYBACK)
        }
        // Entries without their original JSON become an empty info instead of being dropped.
        val infoList = ArrayList(list.map { PromotionView.WebViewInfo(it.originJson ?: JSONObject()) })
        dialog = PromotionDialog.Builder(HiveActivity.recentActivity, infoList, dialogListener)
            .setForced(isForced)
            .setSchemeEventFunc { handleScheme(dialog, it) }
            .setGeneratePostDataFunc { info, forced -> generatePostData(info, forced) }
            .setImageBannerListener(object : PromotionViewImageBanner.PromotionViewImageBannerListener {
                // Image banner opens and clicks go to the news log APIs, with the info rebuilt
                // from its JSON text.
                override fun onLoadingComplete(webViewInfo: PromotionView.WebViewInfo) =
                    PromotionNetwork.newsLogOpenAPI(PromotionNetwork.WebViewInfo(JSONObject(webViewInfo.toString()))) {}
                override fun onTouch(webViewInfo: PromotionView.WebViewInfo) {
                    PromotionNetwork.newsLogClickAPI(PromotionNetwork.WebViewInfo(JSONObject(webViewInfo.toString()))) {}
                    val detail = webViewInfo.bannerDetail ?: return
                    // An interwork URL wins over a banner link; with neither, the touch is only
                    // logged.
                    if (!detail.interworkUrl.isNullOrBlank()) {
                        dialog.closeView(detail.interworkUrl)
                    } else if (!detail.bannerLink.isNullOrBlank()) {
                        dialog.showNewFullScreenView(detail.bannerLink!!)
                    }
                }
            })
            .build()
        // Stored before show, so a call arriving while it opens finds the slot taken.
        if (isOfferwall) promotionDialogOfferwall = dialog else promotionDialog = dialog
        dialog.show()
    }

    // 웹뷰에 POST 로 보낼 데이터 (_user, _game, promotion)
    private fun generatePostData(info: PromotionView.WebViewInfo, forced: String): String {
        // forced arrives as text: getViewInfo always passes on, the Mercury getters pass on or
        // off.
        val promotion = JSONObject().put("content_key", info.contentKey).put("pid", info.pid)
            .put("type_webview", info.typeWebView).put("forced", forced)
        return with(PromotionNetwork) { JSONObject().putPromotionBasePostData() }.put("promotion", promotion).toString()
    }

    // 프로모션 웹뷰의 scheme 처리 (interwork, hivepromotion)
    private fun handleScheme(dialog: PromotionDialog, scheme: Scheme): Boolean {
        // True when the scheme is handled here; false for schemes and hosts not listed.
        when (scheme.scheme) {
            "interwork", "httpsrwork", "intent" -> {
                // Promotion targets close the current view, IAP targets close every view, any
                // other path leaves the views open.
                when (InterworkApi.getInterworkApi(scheme.path ?: "")?.interworkTarget) {
                    InterworkTarget.PROMOTION -> dialog.closeView()
                    InterworkTarget.IAP -> dialog.closeViewAll()
                    else -> {}
                }
                // The URI is queued 500 ms after the close call, and is queued even when its path
                // matched no API.
                mainHandler.postDelayed({ processURI(scheme.url) }, 500)
                return true
            }
            "hivepromotion" -> {
                val query = Uri.parse(scheme.url).query
                val queries = query?.split("|") ?: emptyList()
                when (scheme.host) {
                    "close" -> dialog.closeView()
                    "showOfferwall" -> {
                        dialog.closeView()
                        showOfferwall(object : Promotion.PromotionViewListener {
                            override fun onPromotionView(result: ResultAPI, promotionEventType: Promotion.PromotionViewResultType) {}
                        })
                    }
                    "offauto" -> if (queries.size >= 2) {
                        // offauto needs two parts and a numeric second part, or the scheme is
                        // rejected; with fewer parts the raw query opens full screen.
                        PromotionDialog.memorizeOffAutoParams(queries[0], queries[1].toIntOrNull() ?: return false)
                        dialog.closeView()
                    } else {
                        dialog.showNewFullScreenView(query ?: "")
                    }
                    "fullscreen" -> dialog.showNewFullScreenView(query ?: "")
                    "gobrowser" -> if (queries.size >= 2) {
                        // queries[0] : "1" closes the view after opening the browser, queries[1] : url
                        dialog.activity.startActivityCatching(Intent(Intent.ACTION_VIEW, Uri.parse(queries[1])))
                        // With fewer than two parts gobrowser does nothing yet still counts as
                        // handled.
                        if (queries[0] == "1") dialog.closeView()
                    }
                    "videoplay" -> if (queries.size >= 4) playVideo(dialog, queries) else return false
                    else -> return false
                }
                return true
            }
        }
        return false
    }

    // queries: pid | showAfter | hideAfter | video url
    private fun playVideo(dialog: PromotionDialog, queries: List<String>) {
        // Only called with at least four parts: pid, showAfter, hideAfter and the video URL.
        val videoUri = Uri.parse(queries[3])
        // youtu.be/abc gives abc from the path; other hosts give v, so watch?v=abc gives abc; null
        // when neither is present.
        val videoId = if (videoUri.host == "youtu.be") videoUri.path?.trimStart('/') else videoUri.getQueryParameter("v")
        val intent = Intent(dialog.activity, PromotionWebVideoActivity::class.java)
            .putExtra("videoId", videoId).putExtra("showAfter", queries[1]).putExtra("hideAfter", queries[2])
            .putExtra("pid", queries[0]).putExtra("autoplay", "1")
            .putExtra("uiFlags", dialog.activity.window.decorView.systemUiVisibility)
        // The outcome returns through onActivityResult under this request code.
        dialog.activity.startActivityForResult(intent, YOUTUBE_VIDEO_PLAY_REQUEST)
        dialog.onPlaybackStart(ResultAPI(ResultAPI.Code.PromotionStartPlayback, null))
        // The pid and start time are persisted rather than kept in memory, and onActivityResult
        // reads them back to work out the run time.
        Property.INSTANCE.setValue(PromotionKeys.VIDEO_PROMOTION_PID, queries[0])
        Property.INSTANCE.setValue(PromotionKeys.VIDEO_PROMOTION_START_AT, System.currentTimeMillis().toString())
        Property.INSTANCE.writeProperties()
    }

    // 뉴스: navigation 과 배너 목록을 받아 NewsV2Activity 를 띄운다.
    private fun showNews(menu: String?, listener: Promotion.PromotionViewListener) {
        // NewsV2Activity reads navigation, banner lists and handlers from static fields, so they
        // are set before it starts.
        requestNavigation { success ->
            if (!success) {
                listener.onPromotionView(responseError("navigation failed"), Promotion.PromotionViewResultType.CLOSED)
                return@requestNavigation
            }
            NewsV2Activity.basePostData = with(PromotionNetwork) { JSONObject().putPromotionBasePostData() }
            // Only interwork schemes are passed on from news; anything else returns false.
            NewsV2Activity.schemeEventFunc = { scheme -> scheme.scheme in listOf("interwork", "httpsrwork", "intent") && processURI(scheme.url) }
            NewsV2Activity.buttonClickedListener = object : NewsV2Activity.ButtonClickedListener {
                override fun onBanner(banner: BannerList.Banner) = PromotionNetwork.newsLogClickAPI(banner.pid) {}
                override fun onClose() = listener.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.CLOSED)
            }
            val activity = HiveActivity.recentActivity
            activity.startActivity(Intent(activity, NewsV2Activity::class.java).putExtra(NewsV2Activity.EXTRA_MENU, menu))
            // OPENED is reported once the start is requested, not when the activity appears.
            listener.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.OPENED)
        }
    }

    /**
     * Refreshes the news navigation and the banner lists of its banner menus, and preloads the
     * banner images.
     */
    @JvmStatic
    @JvmOverloads
    fun requestNavigation(onFinish: ((Boolean) -> Unit)? = null) {
        PromotionNetwork.navigation { nav ->
            val result = nav.response.resultObject
            // On failure the previous navigation and banner lists are kept.
            if (!nav.response.isSuccess || result == null) {
                LoggerImpl.w(TAG, "[requestNavigation] failed : ${nav.response}")
                onFinish?.invoke(false)
                return@navigation
            }
            // A navigation that fails to parse is stored as null and, having no banner menus,
            // finishes with false.
            val navigation = try { Navigation(result) } catch (e: Exception) { null }
            NewsV2Activity.navigation = navigation
            val bannerMenus = navigation?.menuList?.filter { it.contents?.area == "banner" } ?: emptyList()
            if (bannerMenus.isEmpty()) {
                onFinish?.invoke(navigation != null)
                return@navigation
            }
            // onFinish waits for every banner list answer, failed or not; a failed list keeps its
            // previous entry.
            var remaining = bannerMenus.size
            for (menu in bannerMenus) {
                PromotionNetwork.bannerList(menu.promotionType, menu.bannerType) { list ->
                    list.response.bannerList?.takeIf { list.response.isSuccess }?.let {
                        val bannerList = BannerList(JSONObject().put("banner", it))
                        NewsV2Activity.bannerLists[menu.id] = bannerList
                        preloadBanners(bannerList)
                    }
                    // The count is shared by the answers of every banner list request, so it is
                    // changed under the PromotionImpl lock.
                    synchronized(this) { remaining-- }
                    // Three banner menus call onFinish(true) on the third answer.
                    if (remaining == 0) onFinish?.invoke(true)
                }
            }
        }
    }

    private fun preloadBanners(bannerList: BannerList) {
        mainHandler.post { preloadBannersNow(bannerList) }
    }

    private fun preloadBannersNow(bannerList: BannerList) {
        val context = HiveActivity.recentActivity.applicationContext
        for (banner in bannerList.bannerList.filter { it.image.isNotBlank() }) {
            Glide.with(context).load(banner.image).listener(object : RequestListener<android.graphics.drawable.Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<android.graphics.drawable.Drawable>?, isFirstResource: Boolean) = false
                override fun onResourceReady(resource: android.graphics.drawable.Drawable?, model: Any?, target: Target<android.graphics.drawable.Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    // Only images that loaded are recorded, by pid; returning false leaves Glide's
                    // own handling in place.
                    NewsV2Activity.downloadBannerList[banner.pid] = banner.image
                    return false
                }
            }).preload()
        }
    }

    // The image banner shows its image from Glide's cache only: the init answer's images are loaded there first.
    private fun preloadBannerImages(imageList: JSONArray?) {
        val context = HiveActivity.recentActivity.applicationContext
        // A null list or an entry that is not an object is skipped.
        for (i in 0 until (imageList?.length() ?: 0)) {
            val info = PromotionNetwork.BannerImageInfo(imageList?.optJSONObject(i) ?: continue)
            for (url in info.imageUrls.mapNotNull { it.url }.filter { it.isNotBlank() }) {
                // get() waits for each image; a failed one is logged and the rest still load.
                try { Glide.with(context).load(url).submit().get() } catch (e: Exception) { LoggerImpl.w(TAG, "[preloadBannerImages] $url : $e") }
            }
        }
    }

    @JvmStatic
    fun showReview(listener: Promotion.PromotionViewListener) {
        if (notInitialized()) {
            listener.onPromotionView(ResultAPI(ResultAPI.Code.PromotionNotInitialized, ""), Promotion.PromotionViewResultType.CLOSED)
            return
        }
        PromotionNetwork.review { review ->
            val content = review.response.contentJSONObject
            val label = content.optJSONObject("label")
            val customReview = content.optJSONObject("custom_review")
            // Order matters: a state other than 1 is reported as success even while a review
            // shows, and a custom review wins over the built-in one.
            when {
                !review.response.isSuccess -> listener.onPromotionView(responseError(review.response.resultMessage), Promotion.PromotionViewResultType.CLOSED)
                // state 1 means the server wants the review popup now.
                content.optInt("state") != 1 -> listener.onPromotionView(ResultAPI(ResultAPI.Code.Success, "state is not 1"), Promotion.PromotionViewResultType.CLOSED)
                showingReview -> listener.onPromotionView(ResultAPI(ResultAPI.Code.PromotionAlreadyShowing, "Duplicated call"), Promotion.PromotionViewResultType.CLOSED)
                customReview != null -> showCustomReview(customReview, listener)
                // The built-in popup needs the label object and a URL.
                label == null || content.optString("url").isBlank() ->
                    listener.onPromotionView(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionInvalidResponseData, content.toString()), Promotion.PromotionViewResultType.CLOSED)
                else -> {
                    // Set before posting, so a second answer arriving before the popup opens is
                    // refused.
                    showingReview = true
                    // Missing button labels fall back to ok, no and next.
                    val model = Review(label.optString("title"), label.optString("msg"), label.optString("ok", "ok"),
                        label.optString("no", "no"), label.optString("next", "next"), content.optString("url"))
                    launchHiveUi { activity ->
                        PromotionReviewDialog(activity, model, object : PromotionReviewDialog.PromotionReviewDialogListener {
                            override fun onCancel() = reviewClosed("no", "NO", listener)
                            override fun onNext() = reviewClosed("next", "NEXT", listener)
                            override fun onReview() = reviewClosed("ok", "OK", listener)
                            override fun onDialogShow() = listener.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.OPENED)
                        }).show()
                    }
                }
            }
        }
    }

    private fun showCustomReview(json: JSONObject, listener: Promotion.PromotionViewListener) {
        // Set before posting, as for the built-in review.
        showingReview = true
        val customReview = CustomReview(json.optString("title"), json.optString("msg"), json.optString("port_image"), json.optString("land_image"),
            json.optBoolean("image_alignment_right"), json.optString("custom_button_msg"), json.optString("custom_button_url"),
            json.optString("review_button_msg"), json.optString("review_button_url"))
        mainHandler.post {
            PromotionCustomReview(HiveActivity.recentActivity, customReview).show(object : PromotionCustomReviewListener {
                override fun onDialogShow() = listener.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.OPENED)
                override fun onCustom() {
                    // The click is logged and CLOSED sent before the custom URL is followed; a URL
                    // processURI rejects opens in a browser.
                    reviewClosed("custom", "CUSTOM", listener)
                    if (customReview.customButtonUrl.isNotBlank() && !processURI(customReview.customButtonUrl)) {
                        HiveActivity.recentActivity.startActivityCatching(Intent(Intent.ACTION_VIEW, Uri.parse(customReview.customButtonUrl)))
                    }
                }
                override fun onReview() = reviewClosed("ok", "OK", listener)
                override fun onNext() = reviewClosed("next", "NEXT", listener)
                override fun onCancel() = reviewClosed("no", "NO", listener)
            })
        }
    }

    private fun reviewClosed(typeButton: String, message: String, listener: Promotion.PromotionViewListener) {
        showingReview = false
        // The click log is sent without waiting; the listener hears CLOSED at once with the
        // button's message.
        PromotionNetwork.reviewClick(typeButton) {
            LoggerImpl.i(TAG, "[reviewClick] $typeButton : ${it.response.isSuccess}")
        }
        listener.onPromotionView(ResultAPI(ResultAPI.Code.Success, message), Promotion.PromotionViewResultType.CLOSED)
    }

    @JvmStatic
    fun showNativeReview() {
        // Same flow as showReview, with the outcome only logged.
        showReview(object : Promotion.PromotionViewListener {
            override fun onPromotionView(result: ResultAPI, promotionEventType: Promotion.PromotionViewResultType) {
                LoggerImpl.d(TAG, "showNativeReview result : $result, type : $promotionEventType")
            }
        })
    }

    @JvmStatic
    fun showExit(listener: Promotion.PromotionViewListener) {
        PromotionNetwork.moreGames { moreGames ->
            if (!moreGames.response.isSuccess) {
                listener.onPromotionView(responseError(moreGames.response.resultMessage), Promotion.PromotionViewResultType.CLOSED)
                return@moreGames
            }
            // The guard is read only once the request answers, so two quick calls both send the
            // request.
            if (showingExit) {
                listener.onPromotionView(ResultAPI(ResultAPI.Code.PromotionAlreadyShowing, "Duplicated call"), Promotion.PromotionViewResultType.CLOSED)
                return@moreGames
            }
            showingExit = true
            launchHiveUi { activity ->
                PromotionExitDialog(activity, moreGames.response, object : PromotionExitDialog.PromotionExitDialogListener {
                    override fun onDialogShow() = listener.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.OPENED)
                    override fun onMoreGames() = exitClosed("more", "MORE", listener)
                    override fun onCancel() = exitClosed("cancel", "CANCEL", listener)
                    // Exit reports CLOSED first, then NEED_TO_EXIT.
                    override fun onExit() {
                        exitClosed("close", "CLOSE", listener)
                        listener.onPromotionView(ResultAPI(ResultAPI.Code.Success, "EXIT"), Promotion.PromotionViewResultType.NEED_TO_EXIT)
                    }
                }).show()
            }
        }
    }

    private fun exitClosed(typeButton: String, message: String, listener: Promotion.PromotionViewListener) {
        showingExit = false
        PromotionNetwork.moreGamesClick(typeButton) {
            LoggerImpl.i(TAG, "[moreGamesClick] $typeButton : ${it.response.isSuccess}")
        }
        listener.onPromotionView(ResultAPI(ResultAPI.Code.Success, message), Promotion.PromotionViewResultType.CLOSED)
    }

    // 팝업을 띄울 HiveUiActivity 를 연다.
    private fun launchHiveUi(create: (Activity) -> Unit) {
        // The popup is built in onCreate of a new HiveUiActivity started from the recent activity.
        mainHandler.post {
            HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) = create(activity)
            })
        }
    }

    fun getViewInfo(type: Promotion.PromotionCustomType, contentKey: String, listener: Promotion.PromotionViewInfoListener) {
        if (notInitialized()) {
            listener.onReceiveInfo(ResultAPI(ResultAPI.Code.PromotionNotInitialized, ""), null)
            return
        }
        PromotionNetwork.init(contentKey, webviewTypeOf(type), false) { init, _, list ->
            if (!init.response.isSuccess) {
                // Answers are posted to the main thread, as in every info getter here.
                mainHandler.post { listener.onReceiveInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionResponseFailGetViewInfo, init.response.resultMessage), null) }
                return@init
            }
            // These post strings are always built with forced on.
            val viewInfo = ArrayList(list.map { Promotion.PromotionViewInfo(it.url, generatePostData(PromotionView.WebViewInfo(it.originJson ?: JSONObject()), "on")) })
            mainHandler.post { listener.onReceiveInfo(ResultAPI(), viewInfo) }
        }
    }

    /**
     * Here NEWS maps to the news web view, while showPromotion opens NewsV2Activity instead.
     */
    fun getViewInfoWithViewTypeForMercury(show: Int, viewType: Promotion.PromotionViewType, isForced: Boolean, listener: Promotion.PromotionViewInfoWithJSONListener) {
        val webviewType = when (viewType) {
            Promotion.PromotionViewType.NEWS -> Promotion.PromotionWebviewType.NEWS
            Promotion.PromotionViewType.NOTICE -> Promotion.PromotionWebviewType.NOTICE
            else -> Promotion.PromotionWebviewType.BANNER
        }
        getViewInfoForMercury(show, null, webviewType, isForced, listener)
    }

    fun getViewInfoWithCustomTypeForMercury(show: Int, customType: Promotion.PromotionCustomType, contentKey: String, listener: Promotion.PromotionViewInfoWithJSONListener) =
        getViewInfoForMercury(show, contentKey, webviewTypeOf(customType), false, listener)

    // {"show": show, "webview": [{"url", "postString"}, ...]}
    private fun getViewInfoForMercury(show: Int, contentKey: String?, webviewType: Promotion.PromotionWebviewType, isForced: Boolean, listener: Promotion.PromotionViewInfoWithJSONListener) {
        if (notInitialized()) {
            listener.onReceiveInfo(ResultAPI(ResultAPI.Code.PromotionNotInitialized, ""), null)
            return
        }
        PromotionNetwork.init(contentKey, webviewType, isForced) { init, _, list ->
            if (!init.response.isSuccess) {
                mainHandler.post { listener.onReceiveInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionResponseFailGetViewInfo, init.response.resultMessage), null) }
                return@init
            }
            val webviews = org.json.JSONArray()
            list.forEach {
                webviews.put(JSONObject().put("url", it.url).put("postString", generatePostData(PromotionView.WebViewInfo(it.originJson ?: JSONObject()), if (isForced) "on" else "off")))
            }
            // show is echoed back unchanged beside the web views.
            mainHandler.post { listener.onReceiveInfo(ResultAPI(), JSONObject().put("show", show).put("webview", webviews)) }
        }
    }

    fun getBadgeInfo(listener: Promotion.PromotionBadgeInfoListener) {
        if (notInitialized()) {
            listener.onReceiveInfo(ResultAPI(ResultAPI.Code.PromotionNotInitialized, ""), null)
            return
        }
        PromotionNetwork.init(null, Promotion.PromotionWebviewType.ALL, false) { init, _, list ->
            if (!init.response.isSuccess) {
                mainHandler.post { listener.onReceiveInfo(responseError(init.response.resultMessage), null) }
                return@init
            }
            // Badge times are compared in seconds.
            val now = System.currentTimeMillis() / 1000
            val badges = ArrayList<Promotion.PromotionBadge>()
            for (info in list) {
                val badge = info.badge ?: continue
                // Other web view types have no badge target and are skipped.
                val target = when (info.typeWebView) {
                    "news" -> Promotion.PromotionBadgeTarget.NEWS
                    "notice" -> Promotion.PromotionBadgeTarget.NOTICE
                    "custom_board" -> Promotion.PromotionBadgeTarget.CUSTOMBOARD
                    "custom_view" -> Promotion.PromotionBadgeTarget.CUSTOMVIEW
                    else -> continue
                }
                // News and notice are memorized without a content key.
                val key = if (target == Promotion.PromotionBadgeTarget.NEWS || target == Promotion.PromotionBadgeTarget.NOTICE) null else info.contentKey
                // Start 1000 and expire 600 show the badge from 1000 to 1599, unless the content
                // was opened at 1000 or later.
                if (badge.startDate <= now && now < badge.startDate + badge.expire
                    && PromotionBadgeManager.getTimeContentsRequested(target, key) < badge.startDate) {
                    // The content key is reported even for news and notice.
                    badges.add(Promotion.PromotionBadge(target, info.contentKey, badge.typeBadge))
                }
            }
            mainHandler.post { listener.onReceiveInfo(ResultAPI(), badges) }
        }
    }

    fun getBannerInfo(campaignType: Promotion.PromotionCampaignType, bannerType: Promotion.PromotionBannerType, listener: Promotion.PromotionBannerInfoListener) =
        getBannerInfoString(campaignType.value, bannerType.value, listener)

    fun getBannerInfoString(campaignType: String, bannerType: String, listener: Promotion.PromotionBannerInfoListener) {
        if (notInitialized()) {
            listener.onReceiveInfo(ResultAPI(ResultAPI.Code.PromotionNotInitialized, ""), null)
            return
        }
        PromotionNetwork.banner(campaignType, bannerType) { banner, list ->
            val result = if (banner.response.isSuccess) ResultAPI() else responseError(banner.response.resultMessage)
            // The list is passed only on success.
            mainHandler.post { listener.onReceiveInfo(result, if (banner.response.isSuccess) list else null) }
        }
    }

    fun getAppInvitationData(listener: Promotion.AppInvitationDataListener) {
        if (notInitialized()) {
            listener.onAppInvitationData(ResultAPI(ResultAPI.Code.PromotionNotInitialized, ""), null)
            return
        }
        PromotionNetwork.uaUser { uaUser, data ->
            val result = when {
                !uaUser.response.isSuccess -> responseError(uaUser.response.resultMessage)
                // A successful answer without data still counts as a failure.
                data == null -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionInvalidResponseData, "invalid invitation data")
                else -> ResultAPI()
            }
            mainHandler.post { listener.onAppInvitationData(result, data) }
        }
    }

    fun getAppInvitationSenderInfo(listener: Promotion.AppInvitationSenderInfoListener) {
        if (notInitialized()) {
            listener.onAppInvitationSenderInfo(ResultAPI(ResultAPI.Code.PromotionNotInitialized, ""), null)
            return
        }
        PromotionNetwork.uaSenderInfo { uaSenderInfo, info ->
            val result = if (uaSenderInfo.response.isSuccess) ResultAPI() else responseError(uaSenderInfo.response.resultMessage)
            mainHandler.post { listener.onAppInvitationSenderInfo(result, info) }
        }
    }

    fun showUAShare(inviteMessage: String, inviteLink: String, listener: Promotion.PromotionShareListener) {
        launchHiveUi { activity -> PromotionUAShareDialog(activity, inviteMessage, inviteLink, true, listener).show() }
    }

    fun setAdditionalInfo(additionalInfo: String) {
        // getAdditionalInfo also supplies the payload of purchases started by iappurchase events.
        PromotionNetwork.additionalInfo = additionalInfo
    }

    @JvmStatic
    fun getAdditionalInfo(): String = PromotionNetwork.additionalInfo

    fun setLoggedIn(isLoggedIn: Boolean) {
        this.isLoggedIn = isLoggedIn
        // Login drains queued events; logout also clears engagement ready, so the game must set it
        // again after the next login.
        if (isLoggedIn) handleEvents() else setEngagementReady(false)
    }

    fun onResume(activity: Activity) {
        // Only an open promotion dialog re-applies the system UI listener.
        if (promotionDialog?.isShowing == true) {
            Util.setOnSystemUiVisibilityChangeListener(activity.window.decorView)
        }
    }

    fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        promotionDialog?.onConfigurationChanged()
        promotionDialogOfferwall?.onConfigurationChanged()
    }

    fun setEngagementListener(listener: Promotion.EngagementListener?) {
        engagementListener = listener
    }

    fun setEngagementReady(isReady: Boolean): ResultAPI {
        // Turning off always succeeds; turning on needs login and a listener and is refused when
        // already on.
        if (!isReady) {
            isReadyToProcess = false
            return ResultAPI(ResultAPI.Code.Success, "set false")
        }
        return when {
            isReadyToProcess -> ResultAPI(ResultAPI.Code.UserEngagementAlreadySetReady, "Already set enabled")
            !isLoggedIn -> ResultAPI(ResultAPI.Code.UserEngagementNotLogined, "NOT logged in")
            engagementListener == null -> ResultAPI(ResultAPI.Code.UserEngagementListenerNotRegistered, "listener NOT registered")
            else -> {
                // Companion is requested before the queue starts draining.
                sendCompanion()
                isReadyToProcess = true
                handleEvents()
                ResultAPI(ResultAPI.Code.Success, "set true")
            }
        }
    }

    // 로그인 후 한번만 companion 을 보낸다.
    private fun sendCompanion() {
        // The key is also the stored marker; it is written only on success, so a failed request is
        // tried again on the next ready.
        if (Property.INSTANCE.getValue(PromotionKeys.IS_COMPANION_SENDED) == PromotionKeys.IS_COMPANION_SENDED) return
        PromotionNetwork.init(null, Promotion.PromotionWebviewType.COMPANION, false) { init, _, _ ->
            if (init.response.isSuccess) {
                Property.INSTANCE.setValue(PromotionKeys.IS_COMPANION_SENDED, PromotionKeys.IS_COMPANION_SENDED)
                Property.INSTANCE.writeProperties()
            }
        }
    }

    fun processURI(uri: String): Boolean {
        LoggerImpl.apiCalledLog(TAG, uri)
        // A URI that fails to parse counts as rejected.
        val event = try { UserEngagementEvent(uri) } catch (e: Exception) { null }
        val accepted = event?.validationResult == UserEngagementEvent.ValidationResult.OK
        if (event != null && accepted) {
            // Interworking schemes jump the queue.
            if (event.scheme in listOf("interwork", "httpsrwork", "intent")) userEngagementEvents.add(0, event) else userEngagementEvents.add(event)
            // Events queued while not ready wait until both login and setEngagementReady(true).
            handleEvents()
        }
        LoggerImpl.apiReturnLog(TAG, accepted.toString())
        return accepted
    }

    fun consumeCoupon(couponCode: String, listener: UserEngagementCoupon.CouponListener?) {
        UserEngagementCoupon(couponCode, listener).consume()
    }

    private fun handleEvents() {
        val listener = engagementListener
        // With nothing left to do, a running queue ends with FINISH, so BEGIN and FINISH bracket
        // one run of events.
        if (!isReadyToProcess || !isLoggedIn || listener == null || userEngagementEvents.isEmpty()) {
            if (isLoggedIn && isRunningHandleEvent) {
                isRunningHandleEvent = false
                listener?.onEngagement(ResultAPI(), Promotion.EngagementEventType.EVENT_TYPE, Promotion.EngagementEventState.FINISH, null)
            }
            return
        }
        if (!isRunningHandleEvent) {
            isRunningHandleEvent = true
            listener.onEngagement(ResultAPI(), Promotion.EngagementEventType.EVENT_TYPE, Promotion.EngagementEventState.BEGIN, null)
        }
        // Taken from the front, so interwork events put at index 0 run first.
        val event = userEngagementEvents.removeAt(0)
        LoggerImpl.d(TAG, "[handleEvents] event : ${event.toJson()}")
        when (event.host) {
            "hive" -> {
                val parameter = event.getHashMapQuery()
                // An API that was not started moves straight on; a started one continues from
                // onEngagementEnd.
                if (!handleInterwork(InterworkApi.getInterworkApi(event.path ?: ""), parameter)) handleEvents()
            }
            "game" -> {
                // The game event goes to the app as api (path) and param (query).
                val json = JSONObject().put("api", event.path).put("param", event.query)
                // Game events get START and END at once and the queue moves on.
                listener.onEngagement(ResultAPI(), Promotion.EngagementEventType.EVENT, Promotion.EngagementEventState.START, json)
                listener.onEngagement(ResultAPI(), Promotion.EngagementEventType.EVENT, Promotion.EngagementEventState.END, json)
                handleEvents()
            }
            else -> handleEvents()
        }
    }

    private fun onEngagementStart(type: Promotion.EngagementEventType) =
        engagementListener?.onEngagement(ResultAPI(), type, Promotion.EngagementEventState.START, null)

    // 이벤트 종료를 알리고 다음 이벤트를 처리한다.
    private fun onEngagementEnd(result: ResultAPI, type: Promotion.EngagementEventType, json: JSONObject?) {
        engagementListener?.onEngagement(result, type, Promotion.EngagementEventState.END, json)
        // Every end drives the next event, so events are handled in turn.
        handleEvents()
    }

    /**
     * Starts the interwork api; false when it was not started (the next event is handled then).
     */
    private fun handleInterwork(api: InterworkApi?, parameter: HashMap<String, String?>): Boolean {
        // Each started API reports START, and its END continues the queue.
        when (api) {
            InterworkApi.AUTHLOGIN -> {
                // Only SDK v1 guest users can be led to the account login.
                if (!HiveLifecycle.isInitializeSdkV1) return false
                onEngagementStart(Promotion.EngagementEventType.AUTH_LOGIN_VIEW)
                Auth.login(Auth.LoginType.ACCOUNT, object : Auth.AuthLoginListener {
                    override fun onAuthLogin(result: ResultAPI, loginType: Auth.LoginType?, currentAccount: Auth.Account?, usedAccount: Auth.Account?) =
                        onEngagementEnd(result, Promotion.EngagementEventType.AUTH_LOGIN_VIEW, JSONObject().put("loginType", loginType?.name))
                })
            }
            InterworkApi.SOCIALINQUIRY -> {
                onEngagementStart(Promotion.EngagementEventType.SOCIAL_INQUIRY_VIEW)
                AuthV4.showInquiry(object : AuthV4.AuthV4ShowInquiryListener {
                    override fun onAuthV4ShowInquiry(result: ResultAPI) = onEngagementEnd(result, Promotion.EngagementEventType.SOCIAL_INQUIRY_VIEW, null)
                })
            }
            InterworkApi.SOCIALMYINQUIRY -> {
                onEngagementStart(Promotion.EngagementEventType.SOCIAL_MYINQUIRY_VIEW)
                AuthV4.showMyInquiry(object : AuthV4.AuthV4ShowMyInquiryListener {
                    override fun onAuthV4ShowMyInquiry(result: ResultAPI) = onEngagementEnd(result, Promotion.EngagementEventType.SOCIAL_MYINQUIRY_VIEW, null)
                })
            }
            InterworkApi.SOCIALPROFILE -> {
                // The vid from the URI wins over the signed-in player's; a non-numeric value
                // leaves the event unstarted.
                val playerId = (parameter["vid"] ?: HiveLifecycle.account.vid)?.toLongOrNull() ?: return false
                onEngagementStart(Promotion.EngagementEventType.SOCIAL_PROFILE_VIEW)
                AuthV4.showProfile(playerId, object : AuthV4.AuthV4ShowProfileListener {
                    override fun onAuthV4ShowProfile(result: ResultAPI) = onEngagementEnd(result, Promotion.EngagementEventType.SOCIAL_PROFILE_VIEW, null)
                })
            }
            InterworkApi.PROMOTIONSHOW -> {
                // promotionshow?type=news|notice, or type=custom_view&content_key=...
                val type = parameter["type"] ?: return false
                // An open promotion dialog is closed before the new view is requested.
                promotionDialog?.closeViewAll()
                onEngagementStart(Promotion.EngagementEventType.PROMOTION_VIEW)
                val viewListener = object : Promotion.PromotionViewListener {
                    override fun onPromotionView(result: ResultAPI, promotionEventType: Promotion.PromotionViewResultType) {
                        if (promotionEventType == Promotion.PromotionViewResultType.CLOSED) onEngagementEnd(result, Promotion.EngagementEventType.PROMOTION_VIEW, null)
                    }
                }
                // A type that is no view type name is shown as a custom view, keyed by content_key
                // or else by the type itself.
                val viewType = Promotion.PromotionViewType.get(type)
                if (viewType != null) showPromotion(viewType, true, null, viewListener)
                else showCustomContents(Promotion.PromotionCustomType.VIEW, parameter["content_key"] ?: type, true, viewListener)
            }
            InterworkApi.OFFERWALLSHOW -> {
                onEngagementStart(Promotion.EngagementEventType.OFFERWALL_VIEW)
                showOfferwall(object : Promotion.PromotionViewListener {
                    override fun onPromotionView(result: ResultAPI, promotionEventType: Promotion.PromotionViewResultType) {
                        if (promotionEventType == Promotion.PromotionViewResultType.CLOSED) onEngagementEnd(result, Promotion.EngagementEventType.OFFERWALL_VIEW, null)
                    }
                })
            }
            InterworkApi.PROMOTIONCOMPANION -> {
                // A missing cid or tid is sent as an empty string.
                val deeplink = JSONObject().put("cid", parameter["cid"] ?: "").put("tid", parameter["tid"] ?: "")
                onEngagementStart(Promotion.EngagementEventType.COMPANION)
                PromotionNetwork.init(null, Promotion.PromotionWebviewType.COMPANION, false, deeplink) { init, _, _ ->
                    val result = if (init.response.isSuccess) ResultAPI() else responseError(init.response.resultMessage)
                    onEngagementEnd(result, Promotion.EngagementEventType.COMPANION, null)
                }
            }
            InterworkApi.PROMOTIONCOUPON -> {
                onEngagementStart(Promotion.EngagementEventType.COUPON)
                // START is sent before the id is checked, so a missing coupon id still gives START
                // then END.
                val couponId = parameter["couponid"]
                if (couponId == null) {
                    onEngagementEnd(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.UserEngagementEmptyCouponId, "couponid is null"), Promotion.EngagementEventType.COUPON, null)
                } else {
                    consumeCoupon(couponId, object : UserEngagementCoupon.CouponListener {
                        override fun onCouponConsume(result: ResultAPI, resultCode: UserEngagementCoupon.CouponConsumeResult?, resultMessage: String) {
                            val json = resultCode?.let { JSONObject().put("code", it.value).put("message", resultMessage) }
                            onEngagementEnd(result, Promotion.EngagementEventType.COUPON, json)
                        }
                    })
                }
            }
            InterworkApi.IAPUPDATED -> {
                onEngagementStart(Promotion.EngagementEventType.IAP_UPDATED)
                onEngagementEnd(ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, null)
            }
            InterworkApi.IAPPURCHASE -> {
                onEngagementStart(Promotion.EngagementEventType.IAP_PURCHASE)
                val marketPid = parameter["marketpid"]
                // A purchase stops the queue until the game sets engagement ready again.
                isReadyToProcess = false
                if (marketPid == null) {
                    onEngagementEnd(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.UserEngagementEmptyMarketPid, "marketpid is null"), Promotion.EngagementEventType.IAP_PURCHASE, JSONObject())
                } else {
                    // The purchase payload is the additional info set by the game.
                    IAPV4.purchase(marketPid, getAdditionalInfo(), object : IAPV4.IAPV4PurchaseListener {
                        override fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4.IAPV4Receipt?) =
                            onEngagementEnd(result, Promotion.EngagementEventType.IAP_PURCHASE, JSONObject().put("iapV4Receipt", iapV4Receipt))
                    })
                }
            }
            InterworkApi.IAPPROMOTE -> {
                onEngagementStart(Promotion.EngagementEventType.IAP_PROMOTE)
                val marketPid = parameter["marketpid"]
                if (marketPid == null) {
                    onEngagementEnd(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.UserEngagementEmptyMarketPid, "marketpid is null"), Promotion.EngagementEventType.IAP_PROMOTE, null)
                } else {
                    IAPV4Impl.setPromotePurchaseMarketPid(marketPid)
                    onEngagementEnd(ResultAPI(), Promotion.EngagementEventType.IAP_PROMOTE, null)
                }
            }
            // Only null is not started; every listed API returns true though its work may finish
            // later.
            null -> return false
        }
        return true
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != YOUTUBE_VIDEO_PLAY_REQUEST) return
        // Without a stored start time the run time comes out as 0.
        val startAt = Property.INSTANCE.getValue(PromotionKeys.VIDEO_PROMOTION_START_AT)?.toLongOrNull() ?: System.currentTimeMillis()
        // Whole seconds and never negative: a start 2500 ms ago gives 2.
        val runtime = ((System.currentTimeMillis() - startAt) / 1000).toInt().coerceAtLeast(0)
        // The pid returns as text; a non-number falls to the unknown error branch.
        val pid = data?.getStringExtra("pid")?.toIntOrNull()
        val result = if (resultCode == Activity.RESULT_OK && data != null && pid != null) {
            // With no result extra the value is -1, which falls to the error branch.
            when (data.getIntExtra("result", -1)) {
                PromotionWebVideoActivity.VIDEO_PLAY_FINISHED -> {
                    PromotionNetwork.videoEnd(pid) { LoggerImpl.i(TAG, "[videoEnd] ${it.response.isSuccess}") }
                    ResultAPI(ResultAPI.Code.PromotionFinishPlayback, "")
                }
                PromotionWebVideoActivity.VIDEO_PLAY_CANCELED -> {
                    PromotionNetwork.videoClose(pid, "button", "", runtime) { LoggerImpl.i(TAG, "[videoClose] ${it.response.isSuccess}") }
                    ResultAPI(ResultAPI.Code.PromotionCancelPlayback, "")
                }
                else -> {
                    val message = data.getStringExtra("errorMessage") ?: "undefined"
                    PromotionNetwork.videoClose(pid, "forced", message, runtime) { LoggerImpl.i(TAG, "[videoClose] ${it.response.isSuccess}") }
                    ResultAPI(ResultAPI.Code.PromotionYTPlayerError, "unable to play")
                }
            }
        } else {
            // A forced close is reported only when a video pid was stored.
            if (pid != null && !Property.INSTANCE.getValue(PromotionKeys.VIDEO_PROMOTION_PID).isNullOrEmpty()) {
                PromotionNetwork.videoClose(pid, "forced", "unknown", runtime) {}
            }
            ResultAPI(ResultAPI.Code.PromotionYTPlayerError, "unknown error")
        }
        // Playback results go only to the promotion dialog, not to the offerwall.
        promotionDialog?.onPlaybackFinish(result)
    }
}
