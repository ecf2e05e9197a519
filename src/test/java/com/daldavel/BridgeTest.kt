package com.daldavel

import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.android.billingclient.api.BillingClient
import com.adjust.sdk.Adjust
import com.daldavel.module.C2SModuleCompletionHandler
import com.daldavel.module.C2SModuleEngagement
import com.daldavel.module.C2SModuleError
import com.daldavel.module.C2SModuleError.Code
import com.daldavel.module.C2SModuleHivePromotion
import com.daldavel.module.C2SModuleInappV4
import com.daldavel.module.C2SModulePromotion
import com.daldavel.module.C2SModulePush
import com.daldavel.module.C2SModuleSns
import com.daldavel.module.C2SModuleSocial
import com.daldavel.module.C2SModuleTracker
import com.daldavel.module.hivepromotion.PromotionJNI
import com.daldavel.module.inappv4.InAppV4
import com.daldavel.module.mercury.Mercury
import com.daldavel.module.view.SurfaceViewWrapper
import com.daldavel.peppermint.util.PeppermintUtilManager
import com.galvivo.HiveActivity
import com.galvivo.TestGame
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.base.Property
import com.galvivo.social.SocialGoogleImpl
import com.galvivo.social.SocialKeys
import com.galvivo.stubs.engine.EngineHost
import com.galvivo.ui.HiveUiActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.prilerex.hiveprotocol.TestServers
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The engine bridge as an engine game calls it: a host activity forwarding its lifecycle to
 * HiveActivity, C2SModuleSocial.Initialize (the v1 start), then each module's engine entry.
 * A v1 game is a process of its own (the v1 start refuses once AuthV4.setup ran), so this class
 * runs in a sandbox of its own: the instrumented package only keys that sandbox, nothing is in it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.daldavel.enginegame"])
class BridgeTest {
    private val backend = TestServers.backend
    private lateinit var game: ActivityController<Activity>
    private val host get() = game.get()
    /** What reached the engine's common result delegate: "api result errorCode". */
    private val delegated = LinkedBlockingQueue<String>()
    private lateinit var initAnswer: String

    @Before
    fun start() {
        TestGame.startProcess()
        TestServers.use().apply { setMarketIds(2); setMarketPids("gem_100") }
        game = Robolectric.buildActivity(Activity::class.java).setup()
        HiveActivity.onCreate(host, null)
        HiveActivity.onResume(host)
        EngineHost.load()
        C2SModuleSocial.SetCommonResultDelegate { api, arg, error -> delegated.add("$api $arg ${error?.code}") }
        C2SModuleSocial.SetMainActivity(host)
        initAnswer = call { C2SModuleSocial.Initialize("""{"appId":"com.prirotor.mlbpilive.android.google.global.normal","useSandbox":true,
            "InappV4":{},"Tracking":{"Adjust":{"appToken":"tok","Matching":{"level_up":"adj1"}}}}""", it) }
        EngineHost.takeCalls()
    }

    @After
    fun end() {
        call { C2SModuleSns.Logout("{}", it) }
        HiveActivity.onDestroy(host)
        game.pause().stop().destroy()
    }

    /** Runs an engine call and waits for its handler: "result | error code"; a refused call gives "returned code". */
    private fun call(during: () -> Unit = {}, api: (C2SModuleCompletionHandler) -> C2SModuleError): String = TestGame.await { cb ->
        val returned = api(C2SModuleCompletionHandler { arg, error -> cb("$arg | ${error?.code}") })
        if (returned.code != Code.Success) cb("returned ${returned.code}")
        during()
    }

    /** Idles the main looper until [what] holds (10 s at most). */
    private fun <T> until(what: () -> T?): T {
        repeat(100) { ShadowLooper.idleMainLooper(); what()?.takeIf { it != false }?.let { return it }; Thread.sleep(100) }
        throw AssertionError("not reached")
    }

    private fun delegatedFor(api: String) = until { delegated.firstOrNull { it.startsWith("$api ") } }

    /** The SDK screen (a HiveUiActivity) the game's activity was asked to start. */
    private fun screen(): Activity = Robolectric.buildActivity(HiveUiActivity::class.java, until { shadowOf(host).nextStartedActivity }).setup().get()

    private fun login(): String = call { C2SModuleSns.Login("""{"type":"guest"}""", it) }

    @Test
    fun socialInitializeAndGameInfo() {
        assertTrue(initAnswer, initAnswer.contains("\"did\":\"10000001\"") && initAnswer.endsWith("| null"))
        assertEquals("InappV4Initialize {\"marketList\":[\"google_playstore\"]} Success", delegatedFor("InappV4Initialize"))
        assertEquals("{\"state\":\"unshown\",\"type\":\"notice\"} | null", call { C2SModuleSocial.Show("""{"type":"notice"}""", it) })
        assertEquals("{\"data\":null,\"show\":false,\"type\":\"notice\"} | null", call { C2SModuleSocial.Info("""{"type":"notice"}""", it) })
        assertEquals(Code.Success, C2SModuleSocial.SendData("""{"type":"analyticsLog","analyticsLogData":"{\"category\":\"bridge\"}"}""").code)
        assertEquals(Code.Success, C2SModuleSocial.SetGameInfo("""{"serverId":"kr","gameLanguage":"ko"}""").code)
        assertEquals("kr" to "ko", ConfigurationImpl.getServerId() to com.prilerex.hivecore.Configuration.getGameLanguage())
        assertEquals(Code.Success, C2SModuleSocial.UpdateServerId("""{"serverId":"jp"}""").code)
        assertEquals(Code.Success, C2SModuleSocial.UpdateGameLanguage("""{"gameLanguage":"ja"}""").code)
        assertEquals("jp" to "ja", ConfigurationImpl.getServerId() to com.prilerex.hivecore.Configuration.getGameLanguage())
    }

    @Test
    fun socialInitializeWithoutInappV4Completes() {
        delegatedFor("InappV4Initialize")
        assertTrue(call { C2SModuleSocial.Initialize("""{"appId":"com.prirotor.mlbpilive.android.google.global.normal","useSandbox":true}""", it) }.endsWith("| null"))
        // the module made at the first start connects the market again
        until { delegated.count { it.startsWith("InappV4Initialize ") } == 2 }
    }

    @Test
    fun snsHubJobs() {
        val vid = JSONObject(login().substringBefore(" |")).getString("vid")
        val token = JSONObject(call { C2SModuleSns.Session("{}", it) }.substringBefore(" |")).getString("sessionToken")
        assertTrue(login().contains(token) && C2SModuleSocial.social.vid == vid)
        assertTrue(call { C2SModuleSns.User("""{"vid":["$vid"]}""", it) }.contains("\"vid\":\"$vid\""))
        assertEquals("{\"game\":[],\"other\":[]} | null", call { C2SModuleSns.Friends("{}", it) })
        assertTrue(call { C2SModuleSns.Message("""{"vid":"$vid","message":"hi"}""", it) }.startsWith("{\"vid\":[\"$vid\"]"))
        assertEquals("{\"messageCount\":0,\"type\":\"message\"} | null", call { C2SModuleSns.User("""{"type":"message"}""", it) })
        assertEquals("null | null", call { C2SModuleSns.Post("""{"message":"hello wall"}""", it) })
        call { C2SModuleSns.SaveData("""{"data":"level9","hash":"h9"}""", it) }
        assertEquals("{\"data\":\"level9\",\"hash\":\"h9\"} | null", call { C2SModuleSns.LoadData("{}", it) })
        // Google+ connect: the sign-in screen picks the device's Google account
        GoogleSignIn.setTestAccount(GoogleSignInAccount("g7", "p@example.com", "Player Seven", null, "id", "code"))
        val connected = call({
            val ui = screen()
            val signIn = shadowOf(ui).nextStartedActivityForResult
            shadowOf(ui).receiveResult(signIn.intent, Activity.RESULT_OK, Intent())
        }) { C2SModuleSns.Connect("""{"service":"googleplus"}""", it) }
        assertEquals("{\"service\":\"googleplus\",\"type\":\"connect\"} | null", connected)
        assertTrue(SocialGoogleImpl.getInstance().isConnected)
        assertEquals("{} | null", call { C2SModuleSns.Logout("{}", it) })
        assertEquals(null, C2SModuleSocial.social.vid)
        GoogleSignIn.setTestAccount(null)
    }

    /** The user taps the market of [id] on the market selection page the SDK opened. */
    private fun tapMarket(id: Int) {
        screen()
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val web = find(until { ShadowDialog.getLatestDialog() }.window!!.decorView)!!
        val link = Regex("id=\"market$id\" href=\"([^\"]+)\"").find(URL(IAPV4Impl.marketSelectUrl).readText())!!.groupValues[1].replace("&amp;", "&")
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link)
    }

    @Test
    fun inappV4Jobs() {
        delegatedFor("InappV4Initialize")
        assertEquals("returned NeedLogin", call { C2SModuleInappV4.Purchase("""{"type":"consumable","pid":"gem_100"}""", it) })
        login()
        assertTrue(call { C2SModuleInappV4.ItemInfo("""{"type":"consumable"}""", it) }.contains("\"marketPid\":\"gem_100\""))
        // the store answers unpaid (the user cancels) unless the test's own call pays
        assertEquals("null | CancelOperation", call { C2SModuleInappV4.Purchase("""{"type":"consumable","pid":"gem_100"}""", it) })
        BillingClient.setTestPurchaseResult(BillingClient.BillingResponseCode.OK)
        val paid = call { C2SModuleInappV4.Purchase("""{"type":"consumable","pid":"gem_100"}""", it) }
        assertTrue(paid, paid.contains("\"pid\":\"gem_100\"") && paid.endsWith("| Success"))
        // unfinished, the purchase is restored; finished, it is consumed
        assertTrue(call { C2SModuleInappV4.Restore("""{"type":"consumable"}""", it) }.contains("gem_100"))
        assertEquals("{\"pid\":\"gem_100\"} | Success", call { C2SModuleInappV4.TransactionFinish("""{"pid":"gem_100"}""", it) })
        // the user picks Lebi on the selection page; its balance is the one the back end holds
        backend.setMarketIds(2, 3)
        backend.setLebiBalance(300)
        assertEquals("{\"marketList\":[\"hive_lebi\"]} | Success", call({ tapMarket(3) }) { C2SModuleInappV4.SelectMarket("{}", it) })
        assertEquals("{\"balance\":300} | Success", call { C2SModuleInappV4.RequestBalance("{}", it) })
    }

    /** Runs [call] and waits for the engine's native side to be called back. */
    private fun native(call: () -> Unit): String {
        call()
        return until { EngineHost.takeCalls().trim().takeIf { it.isNotEmpty() } }
    }

    @Test
    fun inAppV4CallsTheEngineBack() {
        delegatedFor("InappV4Initialize")
        login()
        lateinit var inApp: InAppV4
        assertEquals("jniInAppV4Initialize(InAppV4)", native { inApp = InAppV4(SurfaceViewWrapper(SurfaceView(host))) })
        assertEquals("csMarketListCB(1,0,0,\"\",[2])", native { inApp.marketConnect(1) })
        assertEquals("csGetProductInfoCB(2,0,0,\"\",[\"gem_100\"])", native { inApp.getProductInfo(2) })
        assertEquals("csPurchaseCB(3,-6,-6100311,\"\",null)", native { inApp.purchase("gem_100", "consumable", 3) })
        BillingClient.setTestPurchaseResult(BillingClient.BillingResponseCode.OK)
        assertEquals("csPurchaseCB(4,0,0,\"\",[\"gem_100\"])", native { inApp.purchase("gem_100", "consumable", 4) })
        assertEquals("csRestoreCB(5,0,0,\"\",[\"gem_100\"])", native { inApp.restore(5) })
        assertEquals("csTransactionFinishCB(6,0,0,\"\",\"gem_100\")", native { inApp.transactionFinish("gem_100", 6) })
        backend.setMarketIds(2, 3)
        backend.setLebiBalance(300)
        assertEquals("csMarketListCB(7,0,0,\"\",[3])", native { inApp.showMarketSelection(7); tapMarket(3) })
        assertEquals("csMarketListCB(8,0,0,\"\",[3])", native { inApp.marketConnect(8) })
        assertEquals("csGetBalanceInfoCB(9,0,0,\"\",300)", native { inApp.getBalanceInfo(9) })
    }

    @Test
    fun localPushIsScheduledAndCancelled() {
        val alarms = shadowOf(host.getSystemService(AlarmManager::class.java))
        assertEquals("{\"pushId\":7,\"after\":60,\"title\":\"Energy\",\"message\":\"full\"} | null",
            call { C2SModulePush.Register("""{"pushId":7,"after":60,"title":"Energy","message":"full"}""", it) })
        val alarm = until { alarms.scheduledAlarms.singleOrNull() }
        assertEquals(60_000L, alarm.triggerAtTime - android.os.SystemClock.elapsedRealtime())
        assertEquals("{\"pushId\":[7]} | null", call { C2SModulePush.Unregister("""{"pushId":[7]}""", it) })
        until { alarms.scheduledAlarms.isEmpty() }
    }

    @Test
    fun trackerSendsTheMatchedEventUntilDisabled() {
        login()
        val sent = Adjust.sent().size
        assertEquals(Code.Success, C2SModuleTracker.SendEvent("""{"event":"level_up"}""").code)
        assertTrue(Adjust.sent().drop(sent).toString(), Adjust.sent().drop(sent).single().startsWith("event adj1"))
        assertEquals(Code.Success, C2SModuleTracker.SetEnable("""{"Adjust":false}""").code)
        C2SModuleTracker.SendEvent("""{"event":"level_up"}""")
        C2SModuleTracker.SetEnable("""{"Adjust":true}""")
        assertEquals(sent + 1, Adjust.sent().size)
    }

    @Test
    fun engagementHandsAGameSchemeToTheEngine() {
        login()
        assertEquals(Code.Success, C2SModuleEngagement.SetReady("{}").code)
        assertEquals(Code.Success, C2SModuleEngagement.ProcessScheme("""{"scheme":"interwork://game/reward?gold=10"}""").code)
        assertEquals("EngagementGameScheme {\"param\":\"gold=10\",\"api\":\"\\/reward\"} null", delegatedFor("EngagementGameScheme"))
        assertTrue(delegatedFor("EngagementProcessScheme").endsWith(" Success"))
    }

    @Test
    fun promotionInfoAndBanners() {
        assertEquals("returned NeedLogin", call { C2SModulePromotion.Info("""{"type":"badge","viewId":"main"}""", it) })
        login()
        assertEquals("{\"viewId\":\"main\",\"badgeType\":\"new\",\"type\":\"badge\"} | null",
            call { C2SModulePromotion.Info("""{"type":"badge","viewId":"main"}""", it) })
        assertTrue(call { C2SModulePromotion.GetBannerInfo("""{"campaignType":"event","bannerType":"normal"}""", it) }.contains("type_camp\\\":\\\"event"))
        assertTrue(call { C2SModuleHivePromotion.Info("""{"type":"badge"}""", it) }.contains("target\\\":\\\"NEWS"))
        assertTrue(call { C2SModuleHivePromotion.GetBannerInfo("""{"campaignType":"event","bannerType":"normal"}""", it) }.contains("type_camp\\\":\\\"event"))
        assertEquals("{\"offerwallState\":-14} | null", call { C2SModuleHivePromotion.GetOfferwallState("{}", it) })
    }

    @Test
    fun promotionAndMercuryCallTheEngineBack() {
        login()
        val view = SurfaceViewWrapper(SurfaceView(host))
        assertEquals("nativeHivePromotionInitialize(PromotionJNI)", native { PromotionJNI(host, view) })
        assertTrue(native { PromotionJNI.nativeGetBannerInfo("event", "normal", "") }.matches(Regex("nativeHivePromotionBannerInfoCallback\\(0,\"\\[\\{\"pid\":\\d+,.*\"typeBanner\":\"normal\".*")))
        assertTrue(native { PromotionJNI.nativeGetBadgeInfo("") }.startsWith("nativeHivePromotionBadgeCallback(0,\"[{\"target\":\"NEWS\""))
        lateinit var mercury: Mercury
        assertEquals("nativeMercuryInitialize()", native { mercury = Mercury(host, view) })
        assertTrue(native { mercury.mercuryNativeGetBannerInfo("event", "normal", 77) }.startsWith("jniRequestGetBannerInfoNotifier(77,0,\"{\"bannerinfo\":[{\"pid\":"))
    }

    @Test
    fun mercuryBadgeForAllReportsANewCustomViewBadgeByItsKey() {
        login()
        backend.setPromotionInit("all", """{"webview": [{"url": "", "type_webview": "custom_view", "content_key": "300001", "pid": 7,
            "badge": {"type_badge": "new", "startdate": ${System.currentTimeMillis() / 1000 - 60}, "expire_second": 86400}}]}""")
        val codes = LinkedBlockingQueue<Int>()
        Mercury(host).apply { setCallBack { codes.add(it) } }.mercuryGetBadge(Mercury.MERCURY_BADGE_FOR_ALL)
        try { assertEquals(300001, until { codes.poll() }) } finally { backend.setPromotionInit("all", "null") }
    }

    @Test
    fun mercuryShowsNothingForAnUnknownShowCode() {
        delegatedFor("InappV4Initialize")
        Mercury(host).mercuryShowEx("ko", 7, """{"mq_redirect":12}""")
        assertEquals(null, shadowOf(host).nextStartedActivity)
    }

    @Test
    fun playGamesAutoLoginNeedsTheDevicesGoogleAccount() {
        Property.INSTANCE.removeValue(SocialKeys.PEPPERMINT)
        val pgs = PeppermintUtilManager.getInstance()
        fun prepare() = TestGame.await<JSONObject> { cb -> pgs.prepareAutoLoginForPGS { cb(it) } }
        assertEquals(2000, prepare().getInt("error_code"))
        pgs.setEnablePGSAutoLogin(true)
        // no Google account on the device: no player id to sign in with
        assertEquals("hive_pgs", prepare().also { assertEquals(2403, it.getInt("error_code")) }.getString("loginType"))
        GoogleSignIn.setTestAccount(GoogleSignInAccount("g7", "p@example.com", "Player Seven", null, "id", "code"))
        val signedIn = prepare()
        assertEquals(signedIn.toString(), 0, signedIn.getInt("error_code"))
        assertEquals("auto_hive", signedIn.getString("loginType"))
        assertEquals(signedIn.getString("peppermint"), Property.INSTANCE.getValue(SocialKeys.PEPPERMINT))
        // the kept session answers the next start without a request
        assertEquals(2402, prepare().getInt("error_code"))
        GoogleSignIn.setTestAccount(null)
        pgs.setEnablePGSAutoLogin(false)
        Property.INSTANCE.removeValue(SocialKeys.PEPPERMINT)
    }

    @Test
    fun badJsonAndUnknownApisAreRefusedAtOnce() {
        for (refused in listOf(C2SModuleSocial.Initialize("{bad"), C2SModuleSocial.Show("[1]"), C2SModuleSns.Login("{\"type\":"),
                C2SModuleInappV4.ItemInfo("{bad"), C2SModulePush.Register("{bad"), C2SModuleTracker.SendEvent("{bad"),
                C2SModuleEngagement.ProcessScheme("{bad"), C2SModuleHivePromotion.Info("{bad"), C2SModulePromotion.Show("{bad"))) {
            assertEquals(refused.toString(), Code.InvalidJsonFormat, refused.code)
        }
        // an unknown or missing sub-API (type) or a missing required argument never reaches a handler
        for (api in listOf<(C2SModuleCompletionHandler) -> C2SModuleError>(
                { C2SModuleSocial.Show("""{"type":"unknown"}""", it) }, { C2SModuleSocial.Info("{}", it) },
                { C2SModuleSocial.SendData("""{"type":"unknown"}""", it) }, { C2SModuleSocial.SetGameInfo("{}", it) },
                { C2SModuleSocial.UpdateServerId("{}", it) }, { C2SModuleInappV4.ItemInfo("{}", it) },
                { C2SModuleInappV4.TransactionFinish("{}", it) }, { C2SModulePush.Register("""{"pushId":1}""", it) },
                { C2SModuleTracker.SendEvent("""{"event":"e","revenue":{"title":"t"}}""", it) }, { C2SModuleTracker.SetEnable("{}", it) },
                { C2SModuleEngagement.ProcessScheme("{}", it) }, { C2SModuleSns.Message("""{"message":"hi"}""", it) })) {
            assertEquals("returned InvalidArg", call(api = api))
        }
        // the engine's native side hears nothing for a call without a callback reference
        delegatedFor("InappV4Initialize")
        login()
        lateinit var inApp: InAppV4
        native { inApp = InAppV4(SurfaceViewWrapper(SurfaceView(host))) }
        assertEquals("csGetBalanceInfoCB(9,-2,-6100003,\"\",0)", native { inApp.getBalanceInfo(0); inApp.getBalanceInfo(9) })
    }
}
