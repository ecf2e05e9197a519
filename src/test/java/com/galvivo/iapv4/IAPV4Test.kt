package com.galvivo.iapv4

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.PurchaseResponse
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode.OK
import com.android.billingclient.api.ProductDetails
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary
import com.gaa.sdk.iap.PurchaseClient
import com.galvivo.AuthV4
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.TestGame
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.example.ExampleActivity
import com.galvivo.ui.HiveUiActivity
import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.entity.ProductInfo
import com.nearme.game.sdk.GameCenterSDK
import com.prilerex.hiveprotocol.TestServers
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import com.skplanet.dodo.IapPlugin
import com.skplanet.dodo.pdu.Response
import com.vivo.unionsdk.open.VivoUnionSDK
import com.xiaomi.gamecenter.sdk.MiCommplatform
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** IAP v4 jobs as a game calls them: Google Play first, then each other market's connect-and-purchase. */
@RunWith(RobolectricTestRunner::class)
class IAPV4Test {
    private val backend = TestServers.backend
    private var game: ActivityController<ExampleActivity>? = null

    /** The game's start on the given markets, signed in as a guest. */
    private fun start(vararg marketIds: Long) {
        backend.apply { setMarketIds(*marketIds); setMarketPids("gem_100", "gem_200"); setSubscriptionPids("vip_month", "vip_year", "vip_week") }
        // Prices are in micros: 1_990_000 is the 1.99 that product info reports; 4_990_000 is
        // 4.99.
        BillingClient.setTestProductDetails(listOf("gem_100", "gem_200").map { ProductDetails(it, "inapp", "Gems $it", "a pack", "$1.99", 1_990_000, "USD") } +
                listOf("vip_month", "vip_year", "vip_week").map { ProductDetails(it, "subs", "VIP $it", "", "$4.99", 4_990_000, "USD") })
        game = TestGame.start().first
        val signIn = TestGame.await<ResultAPI> { cb -> AuthV4.signIn(AuthV4.ProviderType.GUEST, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = cb(result) }) }
        assertTrue(signIn.toString(), signIn.isSuccess())
    }

    @After
    fun end() {
        // Already ended by the test itself, so sign-out and reset are not repeated.
        game?.pause()?.stop()?.destroy() ?: return
        game = null
        TestGame.await<ResultAPI> { cb -> AuthV4.signOut(object : AuthV4.AuthV4SignOutListener { override fun onAuthV4SignOut(result: ResultAPI) = cb(result) }) }
        // Clears the store's products so the next start sets its own list.
        BillingClient.setTestProductDetails(null)
    }

    private fun connect(): Pair<ResultAPI, List<IAPV4Type>?> = TestGame.await { cb ->
        IAPV4.marketConnect(object : IAPV4.IAPV4MarketInfoListener {
            override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?) = cb(result to iapV4TypeList) })
    }

    private fun products(subscription: Boolean = false): Pair<ResultAPI, List<IAPV4.IAPV4Product>?> = TestGame.await { cb ->
        val listener = object : IAPV4.IAPV4ProductInfoListener {
            override fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4.IAPV4Product>?, balance: Int) = cb(result to iapV4ProductList) }
        if (subscription) IAPV4.getSubscriptionProductInfo(listener) else IAPV4.getProductInfo(listener)
    }

    private fun purchase(pid: String, oldPid: String? = null): Pair<ResultAPI, IAPV4.IAPV4Receipt?> = TestGame.await { cb ->
        val listener = object : IAPV4.IAPV4PurchaseListener {
            override fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4.IAPV4Receipt?) = cb(result to iapV4Receipt) }
        // A subscription update passes the old pid; plain purchases always carry "extra" as their
        // additional info.
        if (oldPid == null) IAPV4.purchase(pid, "extra", listener) else IAPV4.purchaseSubscriptionUpdate(pid, oldPid, null, listener)
    }

    private fun paidPurchase(pid: String, oldPid: String? = null): IAPV4.IAPV4Receipt {
        // Needed before every paid purchase; without it the store answers unpaid, which the
        // purchase reports as canceled.
        BillingClient.setTestPurchaseResult(OK)
        val (result, receipt) = purchase(pid, oldPid)
        assertTrue(result.toString(), result.isSuccess())
        // A success without a receipt fails here through !!.
        return receipt!!
    }

    private fun restore(subscription: Boolean = false): Pair<ResultAPI, List<IAPV4.IAPV4Receipt>?> = TestGame.await { cb ->
        val listener = object : IAPV4.IAPV4RestoreListener {
            override fun onIAPV4Restore(result: ResultAPI, iapv4ReceiptList: ArrayList<IAPV4.IAPV4Receipt>?) = cb(result to iapv4ReceiptList) }
        if (subscription) IAPV4.restoreSubscription(listener) else IAPV4.restore(listener)
    }

    private fun finish(pid: String): ResultAPI = TestGame.await { cb ->
        IAPV4.transactionFinish(pid, object : IAPV4.IAPV4TransactionFinishListener {
            override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) = cb(result) })
    }

    /** The balance, or with [charge] the balance after the charge page, which the user closes after [whileOpen]. */
    private fun balance(charge: Boolean = false, whileOpen: () -> Unit = {}): Pair<ResultAPI, Int> = TestGame.await { cb ->
        val listener = object : IAPV4.IAPV4BalanceInfoListener { override fun onIAPV4Balance(result: ResultAPI, balance: Int) = cb(result to balance) }
        // whileOpen runs after showCharge has started the page, so its steps happen while the page
        // is open; the listener answers after it closes.
        if (charge) IAPV4.showCharge(listener).also { whileOpen() } else IAPV4.getBalanceInfo(listener)
    }

    private fun connectGooglePlay() {
        start(2)
        assertTrue(connect().first.isSuccess())
    }

    /** Opens the web page the SDK's screen (a HiveUiActivity holding a web dialog) asked for, and returns its web view. */
    private fun openWebScreen(): WebView {
        // Lets posted work start the activity before it is looked up.
        ShadowLooper.idleMainLooper()
        val intent = shadowOf(game!!.get()).nextStartedActivity
        // Fails plainly if the SDK started some other activity.
        assertEquals(HiveUiActivity::class.java.name, intent.component!!.className)
        Robolectric.buildActivity(HiveUiActivity::class.java, intent).setup()
        ShadowLooper.idleMainLooper()
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(ShadowDialog.getLatestDialog().window!!.decorView)!!
    }

    @Test
    fun marketConnectSelectsTheOnlyMarket() {
        start(2)
        // Nothing is selected before marketConnect, even with a single market.
        assertEquals(IAPV4Type.NOT_SELECTED, IAPV4.getSelectedMarket())
        val (result, markets) = connect()
        assertTrue(result.toString(), result.isSuccess())
        assertEquals(listOf(IAPV4Type.GOOGLE_PLAYSTORE), markets)
        // With one market offered, connect selects it; with two, the user's choice on the
        // selection page decides.
        assertEquals(IAPV4Type.GOOGLE_PLAYSTORE, IAPV4.getSelectedMarket())
    }

    @Test
    fun productInfoCarriesTheStorePrices() {
        connectGooglePlay()
        val (result, products) = products()
        assertTrue(result.toString(), result.isSuccess())
        assertEquals(setOf("gem_100", "gem_200"), products!!.map { it.marketPid }.toSet())
        // Both gem packs carry 1.99, so reading the first product is order-independent.
        assertEquals(1.99, products[0].price, 1e-9)
        assertEquals("USD", products[0].currency)
    }

    @Test
    fun subscriptionProductInfoListsTheSubscriptions() {
        connectGooglePlay()
        val (result, products) = products(subscription = true)
        assertTrue(result.toString(), result.isSuccess())
        assertEquals(setOf("vip_month", "vip_year", "vip_week"), products!!.map { it.marketPid }.toSet())
        // All three subscriptions carry 4.99, so the first product's price does not depend on list
        // order.
        assertEquals(4.99, products[0].price, 1e-9)
    }

    @Test
    fun purchasePaidByTheUserGivesAReceipt() {
        connectGooglePlay()
        products()
        val receipt = paidPurchase("gem_100")
        assertEquals(IAPV4Type.GOOGLE_PLAYSTORE, receipt.type)
        assertEquals("gem_100", receipt.product.marketPid)
        // purchase_data is itself a JSON string inside the receipt's JSON, hence the nested parse.
        assertEquals("gem_100", JSONObject(JSONObject(receipt.hiveiapReceipt).getString("purchase_data")).getString("productId"))
        finish("gem_100")
    }

    @Test
    fun subscriptionUpdateReplacesTheOldSubscription() {
        connectGooglePlay()
        products(subscription = true)
        paidPurchase("vip_month")
        val receipt = paidPurchase("vip_year", oldPid = "vip_month")
        assertEquals("vip_year", receipt.product.marketPid)
        val owned = restore(subscription = true).second!!.map { it.product.marketPid }
        // The old subscription must be gone from the restored list, not just the new one present.
        assertTrue(owned.toString(), "vip_year" in owned && "vip_month" !in owned)
    }

    @Test
    fun restoreSubscriptionFindsTheOwnedSubscription() {
        connectGooglePlay()
        products(subscription = true)
        paidPurchase("vip_week")
        val (result, receipts) = restore(subscription = true)
        assertTrue(result.toString(), result.isSuccess())
        assertTrue(receipts!!.any { it.product.marketPid == "vip_week" && it.type == IAPV4Type.GOOGLE_PLAYSTORE })
    }

    @Test
    fun restoreFindsAnUnfinishedPurchaseUntilItIsFinished() {
        connectGooglePlay()
        products()
        paidPurchase("gem_200")
        val (result, receipts) = restore()
        assertTrue(result.toString(), result.isSuccess())
        assertEquals(listOf("gem_200"), receipts!!.map { it.product.marketPid })
        finish("gem_200")
        // Once finished, nothing is owned; restore then reports an error code rather than an empty
        // list.
        assertEquals(ResultAPI.RESTORE_NOT_OWNED, restore().first.errorCode)
    }

    @Test
    fun transactionFinishConsumesSingleAndMany() {
        connectGooglePlay()
        products()
        paidPurchase("gem_100")
        assertTrue(finish("gem_100").isSuccess())
        // Finishing a purchase a second time finds nothing owned.
        assertEquals(ResultAPI.NOT_OWNED, finish("gem_100").errorCode)

        paidPurchase("gem_100")
        paidPurchase("gem_200")
        val pids = arrayListOf("gem_100", "gem_200")
        val results = TestGame.await<List<ResultAPI>> { cb -> IAPV4.transactionMultiFinish(pids, object : IAPV4.IAPV4TransactionMultiFinishListener {
            override fun onIAPV4TransactionMultiFinish(resultList: ArrayList<ResultAPI>, marketPidList: ArrayList<String>) = cb(resultList) }) }
        // Each of the two pids gets its own successful result.
        assertEquals(listOf(true, true), results.map { it.isSuccess() })
        assertEquals(ResultAPI.RESTORE_NOT_OWNED, restore().first.errorCode)
    }

    @Test
    fun marketSelectionPicksTheMarketTheUserChose() {
        start(2, 3)
        val (result, markets) = connect()
        assertTrue(result.toString(), result.isSuccess())
        assertEquals(setOf(IAPV4Type.GOOGLE_PLAYSTORE, IAPV4Type.HIVE_LEBI), markets!!.toSet())

        val (selected, list) = TestGame.await<Pair<ResultAPI, List<IAPV4Type>?>> { cb ->
            IAPV4.showMarketSelection(object : IAPV4.IAPV4MarketInfoListener {
                override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?) = cb(result to iapV4TypeList) })
            val web = openWebScreen()
            // the user taps the Lebi link of the selection page
            val page = URL(IAPV4Impl.marketSelectUrl).readText()
            // The link is read from the selection page itself, so the test follows whatever URL
            // the page gives Lebi; &amp; is the HTML escape of & inside the href.
            val link = Regex("id=\"market3\" href=\"([^\"]+)\"").find(page)!!.groupValues[1].replace("&amp;", "&")
            // true means the client took the link itself instead of loading it.
            assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link))
        }
        assertTrue(selected.toString(), selected.isSuccess())
        assertEquals(listOf(IAPV4Type.HIVE_LEBI), list)
        assertEquals(IAPV4Type.HIVE_LEBI, IAPV4.getSelectedMarket())
    }

    @Test
    fun promotedPurchaseIsReportedOnce() {
        connectGooglePlay()
        fun check() = TestGame.await<Pair<ResultAPI, String?>> { cb -> IAPV4.checkPromotePurchase(object : IAPV4.IAPV4CheckPromotePurchaseListener {
            override fun onIAPV4CheckPromotePurchase(result: ResultAPI, marketPid: String?) = cb(result to marketPid) }) }
        // With nothing promoted, the check answers RESTORE_NOT_OWNED.
        assertEquals(ResultAPI.RESTORE_NOT_OWNED, check().first.errorCode)
        IAPV4.setPromotePurchaseMarketPid("gem_200")
        val (result, pid) = check()
        assertTrue(result.isSuccess())
        assertEquals("gem_200", pid)
        // The promoted pid is reported once; the next check finds nothing again.
        assertEquals(ResultAPI.RESTORE_NOT_OWNED, check().first.errorCode)
    }

    @Test
    fun lebiBalanceChargeAndPurchase() {
        backend.setLebiBalance(150)
        start(3)
        assertEquals(listOf(IAPV4Type.HIVE_LEBI), connect().second)
        assertEquals(150, balance().second)
        // the charge page is open while the user pays 1000 Lebi in it; closing it reads the new balance
        val (charged, total) = balance(charge = true) {
            openWebScreen()
            backend.setLebiBalance(1150)
            ShadowDialog.getLatestDialog().dismiss()
        }
        assertTrue(charged.toString(), charged.isSuccess())
        // 1150 = 150 + the 1000 paid while the page was open.
        assertEquals(1150, total)

        products()
        IAPV4.setUid("20000001") // Lebi sells to a Hive member
        try {
            val (result, receipt) = purchase("gem_100")
            assertTrue(result.toString(), result.isSuccess())
            assertEquals(IAPV4Type.HIVE_LEBI, receipt!!.type)
            // gem_100 costs 100 Lebi: 1150 - 100 = 1050.
            assertEquals(1050, balance().second)
            assertTrue(finish("gem_100").isSuccess())
        } finally {
            // Cleared in finally, so a failed assertion does not leave the uid set for later
            // tests.
            IAPV4.setUid(null)
        }
    }

    @Test
    fun eachOtherMarketConnectsAndSellsOnlyWhenPaid() {
        // Each store gets gem_100 at 1.99 in its own format, so the same purchase runs on every
        // market.
        val product = JSONObject().put("itemId", "gem_100").put("itemName", "Gems").put("itemPrice", 1.99).put("itemPriceString", "$1.99").put("currencyUnit", "USD").put("type", "item")
        IapHelper.setTestProducts(listOf(ProductVo(product.toString())))
        IapClient.setTestProducts(listOf(ProductInfo().apply { productId = "gem_100"; setPrice("$1.99", 1_990_000, "USD"); setProductName("Gems"); setProductDesc("a pack") }))
        InAppPurchaseLibrary.testCatalog = JSONArray().put(JSONObject().put("productID", "gem_100").put("title", "Gems").put("price", "$1.99").put("priceAmount", 1.99).put("priceCurrencyCode", "USD"))
        GameCenterSDK.setTestAccount("oppo-user")
        MiCommplatform.setTestAccount("mi-user")
        // Each action makes that market's store answer paid; until it runs, the store answers
        // unpaid.
        val pays = mapOf<IAPV4Type, () -> Unit>(
            IAPV4Type.ONESTORE to { PurchaseClient.setTestPurchaseResult(0) },
            IAPV4Type.AMAZON_APPSTORE to { PurchasingService.setTestPurchaseResult(PurchaseResponse.RequestStatus.SUCCESSFUL) },
            IAPV4Type.SAMSUNG_GALAXYSTORE to { IapHelper.setTestPays(true) },
            IAPV4Type.HUAWEI_APPGALLERY to { IapClient.setTestPays(true) },
            IAPV4Type.HUAWEI_APPGALLERY_CHINA to { IapClient.setTestPays(true) },
            IAPV4Type.XIAOMI_APPSTORE to { MiCommplatform.setTestPurchaseResult(0) },
            IAPV4Type.VIVO_APPSTORE to { VivoUnionSDK.setTestPurchaseResult(0) },
            IAPV4Type.OPPO_APPMARKET to { GameCenterSDK.setTestPurchaseResult(0) },
            IAPV4Type.FACEBOOK_CLOUD_GAME to { InAppPurchaseLibrary.testPays = true })
        try {
            for ((type, pay) in pays) {
                IapClient.setTestPays(false) // both Huawei markets buy through the one HMS client
                // The market type's value doubles as its market id on the backend.
                start(type.value.toLong())
                val (connected, markets) = connect()
                assertTrue("$type $connected", connected.isSuccess())
                assertEquals(listOf(type), markets)
                assertTrue("$type", products().first.isSuccess())
                val (unpaid, none) = purchase("gem_100")
                assertFalse("$type $unpaid", unpaid.isSuccess())
                assertNull(none)
                pay()
                val (paid, receipt) = purchase("gem_100")
                assertTrue("$type $paid", paid.isSuccess())
                assertEquals(type, receipt!!.type)
                assertTrue("$type", receipt.hiveiapReceipt.isNotEmpty())
                assertTrue("$type", finish("gem_100").isSuccess())
                // Ends the game and signs out, so the next market starts with a fresh game and
                // sign-in.
                end()
            }
            // a market answer at receipt level 4 sells ONE store through its v4 API
            backend.setReceiptLevel(IAPV4Type.ONESTORE.value.toLong(), 4)
            IapPlugin.setTestProducts(listOf(Response.Product().apply { id = "gem_100"; name = "Gems"; price = 1.99 }))
            start(IAPV4Type.ONESTORE.value.toLong())
            assertEquals(listOf(IAPV4Type.ONESTORE), connect().second)
            assertTrue(products().first.isSuccess())
            // The v4 client is set to answer paid separately from the client used in the loop.
            IapPlugin.setTestPurchaseResult("0000")
            val (paid, receipt) = purchase("gem_100")
            assertTrue("$paid", paid.isSuccess())
            assertEquals(IAPV4Type.ONESTORE, receipt!!.type)
            assertTrue(finish("gem_100").isSuccess())
        } finally {
            // These settings outlive the test, so they are reset even when one market fails
            // partway.
            backend.setReceiptLevel(IAPV4Type.ONESTORE.value.toLong(), 0)
            IapPlugin.setTestProducts(null)
            IapHelper.setTestPays(false)
            IapClient.setTestPays(false)
            InAppPurchaseLibrary.testPays = false
            GameCenterSDK.setTestAccount(null)
            MiCommplatform.setTestAccount(null)
        }
    }

    @Test
    fun errorBranches() {
        start(2)
        // not initialized: a purchase before the market connect
        assertEquals(ResultAPI.Code.IAPV4NeedMarketConnect, purchase("gem_100").first.code)
        connect()
        products()
        // user cancel: the store answers unpaid unless the user pays
        val (cancelled, none) = purchase("gem_100")
        assertEquals(ResultAPI.CANCELED, cancelled.errorCode)
        assertNull(none)
        // A cancelled purchase leaves nothing owned to restore.
        assertEquals(ResultAPI.RESTORE_NOT_OWNED, restore().first.errorCode)

        // verify failure: the back-end refuses a paid purchase whose receipt is empty; its log is kept to be sent again
        val product = products().second!![0]
        val unverifiable = object : IAPV4.IAPV4Receipt(IAPV4Type.GOOGLE_PLAYSTORE, product, 3) {
            override val purchaseLog = JSONObject().put("productId", "unverifiable")
            override val hiveiapReceipt = ""
            override val bypassInfo = ""
            override val uniqueId = "unverifiable"
        }
        // The hand-built receipt goes straight to onPurchaseFinish, so the store is never asked
        // and only the back-end's refusal is exercised.
        TestGame.await<ResultAPI> { cb -> IAPV4Impl.onPurchaseFinish(ResultAPI(), unverifiable, object : IAPV4.IAPV4PurchaseListener {
            override fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4.IAPV4Receipt?) = cb(result) }) }
        // isPrefixFileName is off so the file is read by exactly this name.
        val queue = Property("hiveiapv4log.dat").apply { isPrefixFileName = false }
        fun kept() = queue.getValue("iapv4.purchase_log_data")?.let { Android.deserialize(it).toString().contains("unverifiable") } == true
        // The log may not be kept yet when the listener answers, so this polls up to 100 times at
        // 100 ms, about 10 s, before failing.
        assertTrue((1..100).any { kept() || run { Thread.sleep(100); false } })
    }
}
