package com.galvivo.promotion

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import com.galvivo.AuthV4
import com.galvivo.Promotion
import com.galvivo.Promotion.PromotionViewResultType.CLOSED
import com.galvivo.Promotion.PromotionViewResultType.OPENED
import com.galvivo.ResultAPI
import com.galvivo.TestGame
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.promotion.news.NewsV2Activity
import com.galvivo.ui.promotion.news.NewsV2BannerFragment
import com.galvivo.ui.view.TextFitTextView
import com.galvivo.userengagement.DeferredDeeplinkActivity
import com.prilerex.androidyoutubeplayer.player.views.YouTubePlayerView
import com.prilerex.hiveprotocol.TestServers
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PromotionTest {

    /** Every answer a view listener got, in order. */
    private class Views : Promotion.PromotionViewListener {
        val got = CopyOnWriteArrayList<Pair<ResultAPI, Promotion.PromotionViewResultType>>()
        override fun onPromotionView(result: ResultAPI, promotionEventType: Promotion.PromotionViewResultType) { got.add(result to promotionEventType) }
        fun types() = got.map { it.second }
    }

    /** A promotion dialog left open would refuse the next one; the review answer goes back to the native one. */
    @After
    fun closePromotionDialogs() {
        TestServers.backend.setCustomReview(false)
        TestServers.backend.setPromotionInit("banner", "null")
        ShadowDialog.getShownDialogs().filterIsInstance<PromotionDialog>().filter { it.isShowing }.forEach { it.closeViewAll() }
        ShadowLooper.idleMainLooper()
    }

    /** The game started and a guest signed in; returns the host activity. */
    private fun signedIn(): Activity {
        val host = TestGame.start().first.get()
        signOut()
        val signIn = TestGame.await<ResultAPI> { cb -> AuthV4.signIn(AuthV4.ProviderType.GUEST, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = cb(result)
        }) }
        assertTrue(signIn.toString(), signIn.isSuccess())
        return host
    }

    private fun signOut() = TestGame.await<ResultAPI> { cb -> AuthV4.signOut(object : AuthV4.AuthV4SignOutListener {
        override fun onAuthV4SignOut(result: ResultAPI) = cb(result)
    }) }

    /** Idles the main looper (virtual time going on) until [done] holds; 30 s max. */
    private fun until(done: () -> Boolean) {
        repeat(300) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            if (done()) return
            Thread.sleep(100)
        }
        throw AssertionError("not done within 30 s")
    }

    /** The "promotion" part of the last call the back-end stand-in got at PromotionV2/[path]. */
    private fun lastPromotion(path: String) = TestServers.backend.received("PromotionV2/$path").last()["promotion"] as Map<*, *>

    /** The next activity the SDK started of class [cls], created as Android would. */
    private fun <T : Activity> launch(cls: Class<T>, beforeCreate: () -> Unit = {}): ActivityController<T> {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent: Intent? = null
        until { intent = generateSequence { app.nextStartedActivity }.firstOrNull { it.component?.className == cls.name }; intent != null }
        beforeCreate()
        return Robolectric.buildActivity(cls, intent).setup()
    }

    private fun <T : View> View.find(cls: Class<T>): T? = when {
        cls.isInstance(this) -> cls.cast(this)
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(cls) }
        else -> null
    }

    /** A finger down and up on the view's corner. */
    private fun tap(view: View) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
    }

    /** The promotion web page asks for [url] (a link or one of its schemes). */
    private fun pageOpens(url: String) {
        val webView = ShadowDialog.getLatestDialog().window!!.decorView.find(WebView::class.java)!!
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)
    }

    /** The view of the shown dialog named [name] in its layout. */
    private fun <T : View> dialogView(name: String): T =
        ShadowDialog.getLatestDialog().let { it.findViewById(it.context.resources.getIdentifier(name, "id", it.context.packageName)) }

    @Test
    fun noticeOpensInThePromotionDialogAndItsCloseLinkClosesIt() {
        signedIn()
        val views = Views()
        Promotion.showPromotion(Promotion.PromotionViewType.NOTICE, true, views)
        until { views.got.isNotEmpty() }
        assertEquals(listOf(OPENED), views.types())
        assertTrue(ShadowDialog.getLatestDialog() is PromotionDialog)

        pageOpens("hivepromotion://close")
        until { views.got.size == 2 }
        assertEquals(CLOSED, views.types()[1])
    }

    @Test
    fun aFailedImageOfThePageLeavesThePageShown() {
        signedIn()
        val views = Views()
        Promotion.showPromotion(Promotion.PromotionViewType.NOTICE, true, views)
        until { views.got.isNotEmpty() }
        val webView = ShadowDialog.getLatestDialog().window!!.decorView.find(WebView::class.java)!!
        val page = shadowOf(webView).lastLoadedUrl
        val image = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://cdn.example/missing.png")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        shadowOf(webView).webViewClient.onReceivedError(webView, image, null)
        assertEquals(page, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun newsOpensAtTheAskedMenuWithItsBannersAndClosesWithItsButton() {
        signedIn()
        val views = Views()
        Promotion.showNews("event", views)
        val controller = launch(NewsV2Activity::class.java)
        val news = controller.get()
        assertEquals(listOf(OPENED), views.types())
        val fragment = news.supportFragmentManager.findFragmentById(com.galvivo.ui.R.id.news_fragment_container)
        assertTrue(fragment is NewsV2BannerFragment)
        assertEquals(1, NewsV2Activity.bannerLists.values.single().bannerList.size)

        news.findViewById<View>(com.galvivo.ui.R.id.news_close_button).performClick()
        controller.pause().stop().destroy()
        until { views.got.size == 2 }
        assertEquals(CLOSED, views.types()[1])
    }

    @Test
    fun newsRefreshShowsABannerOnceItsImageIsDownloaded() {
        signedIn()
        Promotion.showNews("event", Views())
        // the news opens before the banner's image is downloaded, so its row is collapsed
        val controller = launch(NewsV2Activity::class.java) {
            val pid = NewsV2Activity.bannerLists.values.single().bannerList.single().pid
            until { NewsV2Activity.downloadBannerList.containsKey(pid) }
            NewsV2Activity.downloadBannerList.remove(pid)
        }
        fun image() = controller.get().findViewById<android.widget.ImageView>(com.galvivo.ui.R.id.promotion_news_banner_item_imageView).drawable
        assertEquals(null, image())

        controller.get().findViewById<View>(com.galvivo.ui.R.id.refreshButton).performClick()
        until { image() != null }
        controller.pause().stop().destroy()
    }

    @Test
    fun customContentsOpenTheCampaignAndNeedAKey() {
        signedIn()
        val views = Views()
        Promotion.showCustomContents(Promotion.PromotionCustomType.VIEW, "summer", views)
        until { views.got.isNotEmpty() }
        assertEquals(listOf(OPENED), views.types())

        val blank = Views()
        Promotion.showCustomContents(Promotion.PromotionCustomType.VIEW, " ", blank)
        assertEquals(listOf(CLOSED), blank.types())
        assertEquals(ResultAPI.Code.PromotionInvalidResponseData, blank.got[0].first.code)
    }

    @Test
    fun aPromotionWithoutAUrlClosesOnceWithTheFailure() {
        signedIn()
        TestServers.backend.setPromotionInit("banner", """{"webview": [{"url": "", "type_webview": "banner", "pid": 6, "style": "banner"}]}""")
        val views = Views()
        Promotion.showPromotion(Promotion.PromotionViewType.BANNER, false, views)
        until { views.got.isNotEmpty() }
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(CLOSED), views.types())
        assertEquals(ResultAPI.Code.PromotionInvalidResponseData, views.got[0].first.code)
    }

    @Test
    fun bannerInfoListsTheCampaignBannersOrNone() {
        signedIn()
        fun banners(campaign: String, banner: String) = TestGame.await<Pair<ResultAPI, ArrayList<Promotion.PromotionBanner>?>> { cb ->
            Promotion.getBannerInfoString(campaign, banner, object : Promotion.PromotionBannerInfoListener {
                override fun onReceiveInfo(result: ResultAPI, bannerInfoList: ArrayList<Promotion.PromotionBanner>?) = cb(result to bannerInfoList)
            })
        }
        val (result, list) = banners(Promotion.PromotionCampaignType.EVENT.value, Promotion.PromotionBannerType.SMALL.value)
        assertTrue(result.isSuccess())
        val banner = list!!.single()
        assertEquals("small", banner.typeBanner)
        assertTrue(banner.pid != 0 && banner.imageUrl.isNotBlank())
        assertTrue(banner.utcStartDate * 1000 < System.currentTimeMillis() && System.currentTimeMillis() < banner.utcEndDate * 1000)

        // a campaign type with no campaigns: success with an empty list
        val (none, empty) = banners("nocampaign", "great")
        assertTrue(none.isSuccess())
        assertEquals(0, empty!!.size)

        // an image banner: the init answer's image_list names its image, which the banner shows and logs as opened
        val server = TestServers.backend.serverUrl("PromotionV2")
        TestServers.backend.setPromotionInit("banner", """{"webview": [{"url": "$server/banner", "type_webview": "banner", "pid": 5, "style": "banner",
            "banner_detail": {"bucket_number": 2, "image": "$server/banner/5.png", "link": "", "type_link": "webview", "interwork_url": ""}}],
            "image_list": [{"pid": 5, "images": [{"bucket_number": 2, "url": "$server/banner/5.png"}]}]}""")
        val views = Views()
        Promotion.showPromotion(Promotion.PromotionViewType.BANNER, false, views)
        until { TestServers.backend.received("PromotionV2/news/log_open/banner_image").isNotEmpty() }
        assertEquals(listOf(OPENED), views.types())
        assertEquals("5", lastPromotion("news/log_open/banner_image")["pid"].toString())
    }

    @Test
    fun badgeInfoShowsNewContentsUntilTheyAreSeen() {
        signedIn()
        Property.INSTANCE.removeValue(PromotionKeys.TIME_REQUESTED_NOTICE)
        fun badges() = TestGame.await<ArrayList<Promotion.PromotionBadge>?> { cb ->
            Promotion.getBadgeInfo(object : Promotion.PromotionBadgeInfoListener {
                override fun onReceiveInfo(result: ResultAPI, badgeInfoList: ArrayList<Promotion.PromotionBadge>?) = cb(badgeInfoList)
            })
        }!!.map { it.target to it.badgeType }
        assertTrue(badges().contains(Promotion.PromotionBadgeTarget.NOTICE to "new"))

        val views = Views()
        Promotion.showPromotion(Promotion.PromotionViewType.NOTICE, true, views)
        until { views.got.isNotEmpty() }
        assertFalse(badges().any { it.first == Promotion.PromotionBadgeTarget.NOTICE })
    }

    @Test
    fun customReviewOpensItsPopupAndItsReviewButtonOpensTheStore() {
        signedIn()
        TestServers.backend.setCustomReview(true)
        val views = Views()
        Promotion.showReview(views)
        val popup = launch(HiveUiActivity::class.java).get()
        until { views.got.isNotEmpty() }
        assertEquals(listOf(OPENED), views.types())

        tap(popup.findViewById(com.galvivo.ui.R.id.rightButton))
        until { views.got.size == 2 }
        assertEquals(CLOSED, views.types()[1])
        assertTrue(popup.isFinishing)
        assertEquals("market", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.data!!.scheme)
    }

    @Test
    fun nativeReviewOpensTheReviewPopupAndItsOkOpensTheStore() {
        signedIn()
        val views = Views()
        Promotion.showReview(views)
        val popup = launch(HiveUiActivity::class.java).get()
        until { views.got.isNotEmpty() }
        assertEquals(listOf(OPENED), views.types())
        tap(dialogView("hive_default_popup_dialog_main_button"))
        until { views.got.size == 2 }
        assertEquals(CLOSED, views.types()[1])
        until { TestServers.backend.received("PromotionV2/api/review/click").isNotEmpty() }
        assertEquals("ok", lastPromotion("api/review/click")["type_button"])
        assertEquals("market", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.data!!.scheme)
        until { popup.isFinishing }

        // showNativeReview shows the same popup, with no listener of the game's
        Promotion.showNativeReview()
        launch(HiveUiActivity::class.java).get()
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        tap(dialogView("hive_default_popup_dialog_sub_button"))
        until { ShadowDialog.getLatestDialog()?.isShowing == false }
    }

    @Test
    fun exitAsksAndTellsTheGameToExit() {
        signedIn()
        val views = Views()
        Promotion.showExit(views)
        launch(HiveUiActivity::class.java).get()
        until { views.got.isNotEmpty() }
        tap(dialogView("hive_default_popup_dialog_sub_button"))
        until { views.got.size == 3 }
        assertEquals(listOf(OPENED, CLOSED, Promotion.PromotionViewResultType.NEED_TO_EXIT), views.types())
        until { TestServers.backend.received("PromotionV2/api/moregames/click").isNotEmpty() }
        assertEquals("close", lastPromotion("api/moregames/click")["type_button"])
    }

    @Test
    fun offerwallOpensAndItsStateIsKnown() {
        signedIn()
        Property.INSTANCE.removeValue(PromotionKeys.OFFERWALL_STATE)
        assertEquals(Promotion.OfferwallState.UNKNOWN, Promotion.getOfferwallState())
        val views = Views()
        Promotion.showOfferwall(views)
        until { views.got.isNotEmpty() }
        assertEquals(listOf(OPENED), views.types())
        assertEquals(Promotion.OfferwallState.ENABLED, Promotion.getOfferwallState())
    }

    @Test
    fun appInvitationGivesTheUsersLinksAndItsSender() {
        signedIn()
        val (result, data) = TestGame.await<Pair<ResultAPI, Promotion.AppInvitationData?>> { cb ->
            Promotion.getAppInvitationData(object : Promotion.AppInvitationDataListener {
                override fun onAppInvitationData(result: ResultAPI, appInvitationData: Promotion.AppInvitationData?) = cb(result to appInvitationData)
            })
        }
        assertTrue(result.isSuccess())
        val vid = com.galvivo.standalone.HiveLifecycle.account.vid!!
        assertTrue(data!!.inviteCommonLink.endsWith("sender_vid=$vid"))

        // nobody invited this user
        val sender = TestGame.await<Promotion.AppInvitationSenderInfo?> { cb ->
            Promotion.getAppInvitationSenderInfo(object : Promotion.AppInvitationSenderInfoListener {
                override fun onAppInvitationSenderInfo(result: ResultAPI, appInvitationSenderInfo: Promotion.AppInvitationSenderInfo?) = cb(appInvitationSenderInfo)
            })
        }
        assertEquals(200, sender!!.resultStatus)
        assertEquals("", sender.senderVid)
    }

    @Test
    fun appInvitationDataWritesItsCampaignsAsJson() {
        val data = Promotion.AppInvitationData("""{"invite_link":{"common":"c"},"campaigns":{"each":[{"title":"Invite one"}],
            "stage":[{"title":"Invite five","goal":{"count":2,"total":5}}]}}""")
        val json = JSONObject(data.toJson().toString())
        assertEquals("Invite one", json.getJSONArray("eachCampaignList").getJSONObject(0).getString("title"))
        assertEquals(5, json.getJSONArray("stageCampaignList").getJSONObject(0).getInt("goalTotal"))
    }

    @Test
    fun uaShareCopiesTheInviteLink() {
        signedIn()
        val shared = CopyOnWriteArrayList<ResultAPI>()
        Promotion.showUAShare("Join me!", "https://invite.example/x", object : Promotion.PromotionShareListener {
            override fun onPromotionShare(result: ResultAPI) { shared.add(result) }
        })
        val popup = launch(HiveUiActivity::class.java).get()
        until { ShadowDialog.getLatestDialog() is PromotionUAShareDialog }
        assertEquals("Join me!", dialogView<TextView>("hive_promotion_ua_share_message").text.toString())
        dialogView<ViewGroup>("hive_promotion_ua_share_buttons").getChildAt(0).performClick()   // URL: copy the link
        until { shared.isNotEmpty() }
        assertTrue(shared.single().isSuccess())
        val clipboard = popup.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("https://invite.example/x", clipboard.primaryClip!!.getItemAt(0).text)
        assertTrue(popup.isFinishing)
    }

    @Test
    fun videoOfThePromotionPlaysToItsEnd() {
        val host = signedIn()
        val views = Views()
        Promotion.showPromotion(Promotion.PromotionViewType.NOTICE, true, views)
        until { views.got.isNotEmpty() }
        pageOpens("hivepromotion://videoplay?77|0|0|https://youtu.be/abc")
        assertEquals(Promotion.PromotionViewResultType.START_PLAYBACK, views.types()[1])

        val request = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals("abc", request.getStringExtra("videoId"))
        val video = Robolectric.buildActivity(PromotionWebVideoActivity::class.java, request).setup().get()
        ShadowLooper.idleMainLooper()   // the player gets ready and plays
        video.window.decorView.find(YouTubePlayerView::class.java)!!.simulateVideoEnd()
        until { video.isFinishing }
        shadowOf(host).receiveResult(request, shadowOf(video).resultCode, shadowOf(video).resultIntent)
        until { views.got.size == 3 }
        assertEquals(Promotion.PromotionViewResultType.FINISH_PLAYBACK, views.types()[2])
        assertEquals(ResultAPI.Code.PromotionFinishPlayback, views.got[2].first.code)
        until { TestServers.backend.received("PromotionV2/video/end").isNotEmpty() }
        assertEquals("77", lastPromotion("video/end")["pid"].toString())
    }

    @Test
    fun videoWithoutAHideDelayKeepsItsCloseButton() {
        val host = signedIn()
        val views = Views()
        Promotion.showPromotion(Promotion.PromotionViewType.NOTICE, true, views)
        until { views.got.isNotEmpty() }
        pageOpens("hivepromotion://videoplay?78|0||https://youtu.be/abc")
        val request = shadowOf(host).nextStartedActivityForResult.intent
        val video = Robolectric.buildActivity(PromotionWebVideoActivity::class.java, request).setup().get()
        ShadowLooper.idleMainLooper()   // the player plays and the close button shows
        assertEquals(View.VISIBLE, video.findViewById<View>(com.galvivo.ui.R.id.iv_close_button).visibility)
    }

    /** Every engagement event the game's listener got, as "type state". */
    private fun engagements(): MutableList<Pair<String, JSONObject?>> {
        val got = CopyOnWriteArrayList<Pair<String, JSONObject?>>()
        Promotion.setEngagementListener(object : Promotion.EngagementListener {
            override fun onEngagement(result: ResultAPI, engagementEventType: Promotion.EngagementEventType,
                                      engagementEventState: Promotion.EngagementEventState, param: JSONObject?) {
                got.add("${engagementEventType.name} ${engagementEventState.name}" to param)
            }
        })
        return got
    }

    @Test
    fun processUriUsesTheCouponAndTellsTheEngagementListener() {
        signedIn()
        val got = engagements()
        assertEquals(ResultAPI.Code.Success, Promotion.setEngagementReady(true).code)
        val coupon = "GIFT${System.nanoTime()}"
        assertTrue(Promotion.processURI("interwork://hive/promotioncoupon?couponid=$coupon"))
        until { got.any { it.first == "EVENT_TYPE FINISH" } }
        assertEquals(listOf("EVENT_TYPE BEGIN", "COUPON START", "COUPON END", "EVENT_TYPE FINISH"), got.map { it.first })
        assertEquals(com.galvivo.userengagement.UserEngagementCoupon.CouponConsumeResult.Success.value, got[2].second!!.getInt("code"))
    }

    @Test
    fun engagementWaitsUntilReadyAndTakesOnlyItsOwnUris() {
        signedIn()
        val got = engagements()
        Promotion.setEngagementReady(false)

        // not ready: the event waits
        assertTrue(Promotion.processURI("interwork://game/reward?item=7"))
        ShadowLooper.idleMainLooper()
        assertTrue(got.isEmpty())
        assertEquals(ResultAPI.Code.Success, Promotion.setEngagementReady(true).code)
        until { got.any { it.first == "EVENT_TYPE FINISH" } }
        assertEquals(listOf("EVENT_TYPE BEGIN", "EVENT START", "EVENT END", "EVENT_TYPE FINISH"), got.map { it.first })
        assertEquals("/reward", got[1].second!!.getString("api"))
        assertEquals("item=7", got[1].second!!.getString("param"))
        assertEquals(ResultAPI.Code.UserEngagementAlreadySetReady, Promotion.setEngagementReady(true).code)

        // bad URIs: no scheme, another scheme, another host, an unknown interwork api
        for (uri in listOf("not a uri", "https://hive/promotioncoupon", "interwork://shop/x", "interwork://hive/unknown")) {
            assertFalse(uri, Promotion.processURI(uri))
        }

        // signed out: engagement is not ready and cannot be set so
        signOut()
        assertEquals(ResultAPI.Code.UserEngagementNotLogined, Promotion.setEngagementReady(true).code)
    }

    @Test
    fun deferredDeepLinkGoesWithTheInstallReport() {
        TestGame.start()
        val link = "${RuntimeEnvironment.getApplication().packageName}://game/gift?id=3"
        val activity = Robolectric.buildActivity(DeferredDeeplinkActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
        assertTrue(activity.isFinishing)
        TestGame.start()   // the game's next start sends the install report (cpi)
        until { TestServers.backend.received("PromotionV2/api/cpi").any { it["deferred_link"] == link } }
        ConfigurationImpl.removeDeferredDeeplinkInfo()
    }

    /** A fitting text view showing "Hi" at [size] px, measured and laid out in a 100 x [h] px box. */
    private fun fitView(h: Int, size: Float) = TextFitTextView(RuntimeEnvironment.getApplication()).apply {
        text = "Hi"
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        setFitTextToBox(true)
        measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        layout(0, 0, 100, h)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aFittingTextViewPaintsItsTextOncePerDraw() {
        var paints = 0
        fitView(100, 10f).draw(object : Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: CharSequence, start: Int, end: Int, x: Float, y: Float, paint: Paint) { paints++ }
        })
        assertEquals(1, paints)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aFittingTextViewInABoxTooShortForItsTextSettles() {
        val view = fitView(5, 18f)
        val canvas = Canvas(Bitmap.createBitmap(100, 5, Bitmap.Config.ARGB_8888))
        repeat(10) { view.draw(canvas) }   // a frame each: 18 px overflows, so 8 px, then the last 85 %
        assertFalse("still fitting at ${view.textSize} px", view.isDirty)
    }
}
