package com.galvivo.repayment

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.galvivo.AuthV4
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.TestGame
import com.galvivo.example.ExampleActivity
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.R
import com.prilerex.hiveprotocol.TestServers
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RepaymentTest {
    /**
     * Set only by signIn, which every test calls first; tearDown depends on it.
     */
    private lateinit var game: ActivityController<ExampleActivity>

    @After
    fun tearDown() {
        // Resets the refunds the server owes so the next test starts with none.
        TestServers.backend.setRefunds("[]")
        TestGame.await<ResultAPI> { cb -> AuthV4.signOut(object : AuthV4.AuthV4SignOutListener {
            override fun onAuthV4SignOut(result: ResultAPI) = cb(result)
        }) }
        game.pause().stop().destroy()
    }

    /**
     * idx fills the last digit of refund_time, so the value keeps its form only for idx 1 to 9.
     */
    private fun refund(idx: Int, market: Int, pid: String) = """{"refund_idx":$idx,"market_id":$market,"market_pid":"$pid","refund_time":"2024-05-0$idx"}"""

    /** The store sells coin_100 and gem_5, the account owes [refunds]; the game signs in and the repayment screen opens (null if none). */
    private fun signIn(vararg refunds: String): Activity {
        // Builds a JSON array: two refunds give "[{...},{...}]", none gives "[]".
        TestServers.use().apply { setMarketPids("coin_100", "gem_5"); setMarketIds(2); setRefunds(refunds.joinToString(",", "[", "]")) }
        game = TestGame.start().first
        val signIn = TestGame.await<ResultAPI> { cb -> AuthV4.signIn(AuthV4.ProviderType.GUEST, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = cb(result)
        }) }
        assertTrue(signIn.toString(), signIn.isSuccess())
        // Robolectric records the started intent rather than opening the screen, so it is built
        // here from that intent.
        val screen = until { shadowOf(game.get()).nextStartedActivity }
        return Robolectric.buildActivity(HiveUiActivity::class.java, screen).setup().get()
    }

    /** Idles the main looper until [what] gives an answer (10 s max). */
    private fun <T> until(what: () -> T?): T {
        // 100 tries with a 100 ms sleep each make the 10 s limit; a null answer means keep
        // waiting.
        repeat(100) {
            ShadowLooper.idleMainLooper()
            what()?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("no answer within 10 s")
    }

    private val Activity.listTitle get() = findViewById<TextView>(R.id.hive_repayment_rectangle_2_title).text.toString()
    private val Activity.startGame get() = findViewById<TextView>(R.id.hive_repayment_rectangle_2_start_game_button)
    private fun Activity.row(i: Int) = findViewById<RecyclerView>(R.id.hive_repayment_rectangle_2_recycler_view).getChildAt(i)
    private fun View.text(id: Int = R.id.hive_repayment_rectangle_2_item_button) = findViewById<TextView>(id).text.toString()
    private val View.button get() = findViewById<TextView>(R.id.hive_repayment_rectangle_2_item_button)

    /** A finger tap; the screen's buttons answer 150 ms later. */
    private fun View.tap() {
        // A down and an up at the same point make one click.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 1f, 1f, 0)) }
        // 200 ms covers the buttons' 150 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    @Test
    fun signInWithRefundsOwedShowsTheRepaymentList() {
        val screen = signIn(refund(1, 2, "coin_100"))
        assertEquals("Repayment needed", screen.findViewById<TextView>(R.id.hive_repayment_rectangle_1_title).text.toString())
        assertTrue(screen.listTitle, screen.listTitle.endsWith("(0/1 cases)"))
        assertEquals("coin_100", screen.row(0).text(R.id.hive_repayment_rectangle_2_item_title))
        assertEquals("2024-05-01", screen.row(0).text(R.id.hive_repayment_rectangle_2_item_refund_time))
        assertFalse(screen.startGame.isEnabled)
    }

    @Test
    fun repayingBuysTheProductAndLetsTheGameStart() {
        val screen = signIn(refund(1, 2, "coin_100"))
        BillingClient.setTestPurchaseResult(BillingClient.BillingResponseCode.OK)
        // Only reports sent after this count, that is by the tap, are compared.
        val reported = TestServers.backend.received("IapV4/api_v4/call").size
        screen.row(0).button.tap()
        until { screen.row(0).text().takeIf { it == "Repaid" } }
        // a void purchase: the server hears of it only as the repayment, not as a purchase
        assertEquals(listOf<Any?>(), TestServers.backend.received("IapV4/api_v4/call").drop(reported).map { it["api"] })
        assertTrue(screen.listTitle, screen.listTitle.endsWith("(1/1 cases)"))
        assertTrue(screen.startGame.isEnabled)
        screen.startGame.tap()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun refundsThatCannotBeRepaidHereKeepTheGameWaiting() {
        // a product no longer sold and a refund from another store cannot be repaid here
        val screen = signIn(refund(1, 2, "gem_5"), refund(2, 2, "gone_5"), refund(3, 5, "amazon_1"))
        // gone_5 is not among the products the store sells, so its row cannot be bought.
        assertEquals("Cannot be repaid here", screen.row(1).text(R.id.hive_repayment_rectangle_2_item_title))
        assertEquals("Cannot be repaid here", screen.row(1).text())
        assertFalse(screen.row(1).button.isEnabled)
        // This refund's market id is 5 while the store uses 2, so it is only listed, not repaid.
        assertEquals("Amazon App Store (1 cases)", screen.row(2).text())
        // the server refuses the receipt (it owes nothing any more): paid, yet not repaid
        TestServers.backend.setRefunds("[]")
        BillingClient.setTestPurchaseResult(BillingClient.BillingResponseCode.OK)
        screen.row(0).button.tap()
        until { screen.row(0).text().takeIf { it == "Cannot be repaid here" } }
        // None of the three counts as repaid, so the game stays blocked.
        assertTrue(screen.listTitle, screen.listTitle.endsWith("(0/3 cases)"))
        assertFalse(screen.startGame.isEnabled)
        // the purchase stays pending in the store until the game finishes it
        TestGame.await<ResultAPI> { cb -> IAPV4.transactionFinish("gem_5", object : IAPV4.IAPV4TransactionFinishListener {
            override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) = cb(result)
        }) }.also { assertTrue(it.toString(), it.isSuccess()) }
    }
}
