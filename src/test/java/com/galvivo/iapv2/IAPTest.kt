/*
 * Runs the SDK's in-app purchase layer under Robolectric against the test backend and a test
 * Google Play billing client. start sets which products the store sells and which market ids the
 * server offers, signs in as a guest and awaits IAP.initialize. shop adds a shop-info request,
 * answering its market-selection web page by simulating a link tap. purchase and restore turn the
 * receipt listeners into values. The chosen market persists in Property across starts, so it is
 * cleared before each test, and tearDown signs out and destroys the game activity.
 */
package com.galvivo.iapv2

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.galvivo.AuthV4
import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.TestGame
import com.galvivo.base.Property
import com.galvivo.example.ExampleActivity
import com.galvivo.ui.HiveUiActivity
import com.prilerex.hiveprotocol.TestServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class IAPTest {
    /**
     * Set by start; tearDown pauses, stops and destroys it.
     */
    private lateinit var game: ActivityController<ExampleActivity>

    @Before
    fun forgetMarketChoice() {
        TestServers.startProvider()
        // Clears any market choice a previous test stored, so each test starts with none chosen
        // unless it sets one, as lebiPurchaseSpendsLebi does.
        Property.INSTANCE.setValue("iap.selected_market", "")
    }

    @After
    fun tearDown() {
        TestGame.await<ResultAPI> { cb -> AuthV4.signOut(object : AuthV4.AuthV4SignOutListener {
            override fun onAuthV4SignOut(result: ResultAPI) = cb(result)
        }) }
        // Also called mid-test to end a session, so that start can build a fresh one.
        game.pause().stop().destroy()
    }

    /** The game's start: the store sells [pids], the server offers [markets] (and Lebi), guest sign-in, IAP.initialize. */
    private fun start(vararg pids: String, markets: LongArray = longArrayOf(2)): Pair<ResultAPI, List<IAP.IAPType>?> {
        // Set before the game starts, so that sign-in and initialize both see them.
        TestServers.backend.setMarketPids(*pids)
        TestServers.backend.setMarketIds(*markets)
        game = TestGame.start().first
        val signIn = TestGame.await<ResultAPI> { cb -> AuthV4.signIn(AuthV4.ProviderType.GUEST, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = cb(result)
        }) }
        assertTrue(signIn.toString(), signIn.isSuccess())
        // Returns initialize's result with the market types that connected, e.g. Google Play and
        // Lebi for market id 2.
        return TestGame.await { cb -> IAP.initialize(markets(cb)) }
    }

    private fun markets(cb: (Pair<ResultAPI, List<IAP.IAPType>?>) -> Unit) = object : IAP.IAPMarketInfoListener {
        override fun onIAPMarketInfo(result: ResultAPI, iapTypeList: ArrayList<IAP.IAPType>?) = cb(result to iapTypeList)
    }

    private fun balance(cb: (Pair<ResultAPI, Int>) -> Unit) = object : IAP.IAPBalanceInfoListener {
        override fun onIAPBalance(result: ResultAPI, balance: Int) = cb(result to balance)
    }

    /** Opens the screen the SDK started last and returns the web view of its dialog. */
    private fun page(): WebView {
        // Takes the last intent the game activity started, so each call consumes one screen.
        Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(game.get()).nextStartedActivity).setup()
        // Depth-first search of the view tree for the first WebView, descending only through
        // ViewGroups.
        fun View.find(): WebView? = this as? WebView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find() } }
        return ShadowDialog.getLatestDialog().window!!.decorView.find()!!
    }

    /** On the market selection page the user taps [market]'s link. */
    private fun pick(market: String) = page().let { shadowOf(it).webViewClient.shouldOverrideUrlLoading(it, "c2s://marketSelectResult?result=$market") }

    /** Shop info for "kr": with no market chosen yet, the selection page opens and the user picks [market]. */
    private fun shop(vararg pids: String, market: String? = "google"): Pair<ResultAPI, IAP.IAPShop?> {
        start(*pids)
        return TestGame.await { cb ->
            IAP.getShopInfo("kr", object : IAP.IAPShopInfoListener {
                override fun onIAPShopInfo(result: ResultAPI, iapShop: IAP.IAPShop?, balance: Int) = cb(result to iapShop)
            })
            // The pick runs inside the await block after getShopInfo, so the page it answers has
            // already been started. With market null nothing is picked, and a stored choice must
            // serve the request.
            market?.let { pick(it) }
        }
    }

    private fun purchase(pid: String, info: String?) = TestGame.await<Pair<ResultAPI, IAP.IAPReceipt?>> { cb ->
        IAP.purchase(pid, info, object : IAP.IAPPurchaseReceiptListener {
            override fun onIAPPurchaseReceipt(result: ResultAPI, iapReceipt: IAP.IAPReceipt?) = cb(result to iapReceipt)
        })
    }

    private fun restore() = TestGame.await<Pair<ResultAPI, List<IAP.IAPReceipt>?>> { cb ->
        IAP.restoreReceipt(object : IAP.IAPRestoreReceiptListener {
            override fun onIAPRestoreReceipt(result: ResultAPI, receiptList: ArrayList<IAP.IAPReceipt>?) = cb(result to receiptList)
        })
    }

    @Test
    fun initializeConnectsTheMarketsTheServerOffers() {
        val (result, markets) = start("coin_100")
        assertTrue(result.toString(), result.isSuccess())
        assertEquals(setOf(IAP.IAPType.GOOGLE_PLAYSTORE, IAP.IAPType.HIVE_LEBI), markets!!.toSet())
        // initialize alone chooses nothing, so selectedMarket stays 0.
        assertEquals(0, IAP.selectedMarket)
    }

    @Test
    fun initializeAnswersWhenTheServerOffersNoMarket() {
        val (result, markets) = start("coin_100", markets = longArrayOf())
        // With no market ids, initialize fails with IAPNetworkError and returns no list at all.
        assertEquals(ResultAPI.Code.IAPNetworkError, result.code)
        assertNull(markets)
    }

    @Test
    fun marketSelectionIsKeptAndRememberedAtTheNextStart() {
        start("coin_100")
        val (result, markets) = TestGame.await { cb -> IAP.showMarketSelection(markets(cb)); pick("google") }
        assertTrue(result.toString(), result.isSuccess())
        assertEquals(listOf(IAP.IAPType.GOOGLE_PLAYSTORE), markets)
        // Picking google gives selectedMarket 2.
        assertEquals(2, IAP.selectedMarket)
        // asked again, the choice is answered without the page
        assertEquals(listOf(IAP.IAPType.GOOGLE_PLAYSTORE), TestGame.await { cb -> IAP.showMarketSelection(markets(cb)) }.second)
        // No new screen was started for the second request.
        assertNull(shadowOf(game.get()).nextStartedActivity)
        // Ending and restarting the session keeps the choice, since @Before ran only once.
        tearDown()
        start("coin_100")
        assertEquals(2, IAP.selectedMarket)
    }

    @Test
    fun shopInfoListsTheProductsOfTheChosenMarket() {
        val (result, shop) = shop("coin_100", "gem_5")
        assertTrue(result.toString(), result.isSuccess())
        // The request's lowercase kr comes back as KR.
        assertEquals("KR", shop!!.locationCode)
        assertEquals(setOf("coin_100", "gem_5"), shop.productList!!.map { it.gamePid }.toSet())
    }

    @Test
    fun paidPurchaseGivesTheServersReceipt() {
        shop("coin_100")
        // The test billing flow will report a paid purchase.
        BillingClient.setTestPurchaseResult(BillingClient.BillingResponseCode.OK)
        val (result, receipt) = purchase("coin_100", "order-7")
        assertTrue(result.toString(), result.isSuccess())
        assertEquals("coin_100", receipt!!.product!!.gamePid)
        // The info passed to purchase comes back as additionalInfo.
        assertEquals("order-7", receipt.additionalInfo)
        assertFalse(receipt.iapTransactionId.isNullOrBlank())
        // the store's purchase was consumed once the server had it
        assertEquals(emptyList<IAP.IAPReceipt>(), restore().second)
    }

    @Test
    fun restoreDeliversAStorePurchaseTheServerNeverGot() {
        shop("gem_5")
        // paid in the store, but the game stopped before the receipt reached the server
        val store = BillingClient.newBuilder(game.get()).setListener { _, _ -> }.build()
        store.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {}
            override fun onBillingServiceDisconnected() {}
        })
        // Lets the connection finish before the billing flow is launched.
        ShadowLooper.idleMainLooper()
        BillingClient.setTestPurchaseResult(BillingClient.BillingResponseCode.OK)
        store.launchBillingFlow(game.get(), BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(ProductDetails("gem_5", BillingClient.ProductType.INAPP, "gem_5", "", "$1.00", 1_000_000, "USD")).build())).build())
        ShadowLooper.idleMainLooper()

        val (result, receipts) = restore()
        assertTrue(result.toString(), result.isSuccess())
        assertEquals(listOf("gem_5"), receipts!!.map { it.product!!.gamePid })
        assertFalse(receipts[0].iapTransactionId.isNullOrBlank())
        // A second restore finds nothing, so the first one finished the purchase.
        assertEquals(emptyList<IAP.IAPReceipt>(), restore().second)
    }

    @Test
    fun lebiBalanceAndChargeReadTheAccountsBalance() {
        TestServers.backend.setLebiBalance(300)
        // the store sells nothing, so Google Play fails to connect and Lebi is the one market
        assertEquals(listOf(IAP.IAPType.HIVE_LEBI), start().second)
        assertEquals(3, IAP.selectedMarket)
        // The balance is read from the server: 300.
        assertEquals(300, TestGame.await { cb -> IAP.getBalanceInfo(balance(cb)) }.second)

        val (result, charged) = TestGame.await { cb ->
            IAP.showCharge(balance(cb))
            page()
            TestServers.backend.setLebiBalance(1300) // the user pays 1000 on the charge page
            // The back press closes the charge page. The balance reported afterwards is the new
            // 1300, not the 300 from before.
            ShadowDialog.getLatestDialog().onBackPressed()
        }
        assertTrue(result.toString(), result.isSuccess())
        assertEquals(1300, charged)
    }

    @Test
    fun unpaidPurchaseAndUnknownProductGiveNoReceipt() {
        shop("coin_100")
        val (cancelled, receipt) = purchase("coin_100", null)
        assertEquals(ResultAPI.Code.IAPCancelPayment, cancelled.code)
        // A cancelled purchase still passes a receipt object, but with no product and no
        // transaction id.
        assertNull(receipt!!.product)
        assertNull(receipt.iapTransactionId)
        // A pid missing from the shop fails with IAPEmptyProduct.
        assertEquals(ResultAPI.Code.IAPEmptyProduct, purchase("not_in_shop", null).first.code)
    }

    @Test
    fun marketsThatCannotServeAreNotSupported() {
        // Apple's store cannot run here: only Google Play and Lebi connect
        val (result, markets) = start("coin_100", markets = longArrayOf(1, 2))
        assertTrue(result.toString(), result.isSuccess())
        assertEquals(setOf(IAP.IAPType.GOOGLE_PLAYSTORE, IAP.IAPType.HIVE_LEBI), markets!!.toSet())
        // Google Play has no balance nor charge
        TestGame.await<Any> { cb -> IAP.showMarketSelection(markets { cb(it) }); pick("google") }
        assertEquals(ResultAPI.Code.IAPMarketNotSupportedAPI, TestGame.await { cb -> IAP.getBalanceInfo(balance(cb)) }.first.code)
        assertEquals(ResultAPI.Code.IAPMarketNotSupportedAPI, TestGame.await { cb -> IAP.showCharge(balance(cb)) }.first.code)
    }

    @Test
    fun lebiPurchaseSpendsLebi() {
        TestServers.backend.setLebiBalance(150)
        Property.INSTANCE.setValue("iap.selected_market", "3") // chosen in an earlier session
        // With market null no page is answered, so the stored choice 3 must serve the shop on its
        // own.
        shop("coin_100", market = null).first.let { assertTrue(it.toString(), it.isSuccess()) }
        val (result, receipt) = purchase("coin_100", null)
        assertTrue(result.toString(), result.isSuccess())
        assertEquals("coin_100", receipt!!.product!!.gamePid)
        // 150 less the price leaves 50, so coin_100 cost 100 Lebi.
        assertEquals(50, TestGame.await { cb -> IAP.getBalanceInfo(balance(cb)) }.second)
        // the server finished it, so nothing is left to restore
        assertEquals(emptyList<IAP.IAPReceipt>(), restore().second)
    }
}
