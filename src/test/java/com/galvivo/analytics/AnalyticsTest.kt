/*
 * Checks Analytics against the TestServers back end: log queueing and its limits, batch sizes per
 * request, tracker events, funnel logs, the concurrent-user heartbeat and the logger listener.
 * remain reads the queued log count live, and recvCalls/logsReceived read the requests recorded at
 * Analytics/v1/recv. Tests change the transfer-ready state, the queue limit and the Adjust
 * tracker, and tearDown puts all three back after each test.
 */
package com.galvivo.analytics

import com.adjust.sdk.Adjust
import com.galvivo.Analytics
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.Logger
import com.galvivo.ResultAPI
import com.galvivo.TestGame
import com.galvivo.analytics.logger.LoggerImpl
import com.prilerex.hiveprotocol.TestServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    /**
     * A getter, so every use reads the current queue count.
     */
    private val remain get() = Analytics.getRemainAnalyticsLogCount()
    private fun recvCalls() = TestServers.backend.received("Analytics/v1/recv")
    /**
     * Flattens each request's logBody list into a single list of log maps.
     */
    private fun logsReceived() = recvCalls().flatMap { it["logBody"] as List<*> }.map { it as Map<*, *> }

    @Before
    fun setUp() {
        TestGame.start()
    }

    @After
    fun tearDown() {
        // Puts back the transfer state, the queue limit of 1000 and the Adjust tracker that tests
        // here turn off or lower.
        AnalyticsImpl.setTransferReadyState(true)
        Configuration.analyticsQueueLimit = 1000
        Analytics.setEnableTrackerWithName("Adjust", true)
    }

    @Test
    fun gameLogWaitsInTheQueueAndIsSentToTheBackEnd() {
        // Holds transfers, so the new log stays queued and the count rises by exactly one.
        AnalyticsImpl.setTransferReadyState(false)
        val queued = remain
        assertTrue(Analytics.sendAnalyticsLog(mapOf("category" to "game_stage", "stage" to "3")))
        assertEquals(queued + 1, remain)
        AnalyticsImpl.setTransferReadyState(true)
        // Once transfers resume, waits until the queue is empty and the back end has the stage 3
        // log.
        TestGame.eventually { remain == 0 && logsReceived().any { it["category"] == "game_stage" && it["stage"] == "3" } }
    }

    @Test
    fun logsBeyondTheQueueLimitAreDroppedAndARequestCarriesAtMostTheSendLimit() {
        AnalyticsImpl.setTransferReadyState(false)
        val queued = remain
        // Sets the limit to the current count plus 60, so exactly 60 more logs fit. The 61st is
        // refused with false and leaves the count unchanged.
        Configuration.analyticsQueueLimit = queued + 60
        repeat(60) { assertTrue(Analytics.sendAnalyticsLog(mapOf("category" to "batch", "n" to it))) }
        assertFalse(Analytics.sendAnalyticsLog(mapOf("category" to "batch", "n" to 60)))
        assertEquals(queued + 60, remain)

        // Counts the requests already recorded, so only those made after transfers resume are
        // inspected.
        val calls = recvCalls().size
        AnalyticsImpl.setTransferReadyState(true)
        TestGame.eventually { remain == 0 }
        val batches = recvCalls().drop(calls).map { (it["logBody"] as List<*>).size }
        // With at least the send limit's worth of logs waiting, the first request is full. No
        // request may exceed the limit.
        assertEquals(Configuration.analyticsSendLimit, batches.first())
        assertTrue(batches.all { it <= Configuration.analyticsSendLimit })
    }

    @Test
    fun eventsGoToTheEnabledTrackerAndFunnelLogsToTheBackEnd() {
        val sent = Adjust.sent().size
        Analytics.sendTutorialComplete()
        // A tutorial completion goes to Adjust as one event starting with "event tutcmp".
        assertTrue(Adjust.sent().drop(sent).single().startsWith("event tutcmp"))

        Analytics.setEnableTrackerWithName("Adjust", false)
        Analytics.sendTutorialComplete()
        assertEquals(sent + 1, Adjust.sent().size)

        // Funnel logs go to the back end whether or not Adjust is enabled.
        Analytics.sendUserEntryFunnelsLogs("tutorial", "step1")
        TestGame.eventually {
            logsReceived().any { it["category"] == "hive_user_entry_funnels_log" && it["funnelTrack"] == "tutorial" && it["optionTag"] == "step1" }
        }
    }

    @Test
    fun revenuePriceFromTheEngineKeepsItsDecimalPointOnAGermanDevice() {
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            // C2SModuleTracker passes the engine's "price" on as it came
            assertEquals(1.99, AnalyticsImpl.AnalyticsRevenue().apply { price = "1.99" }.priceDouble, 1e-9)
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun signedInUserSendsTheConcurrentUserHeartbeat() {
        // Signs out first, so the guest signIn below starts a new session, and resets the CCU
        // sender before it.
        TestGame.await<ResultAPI> { cb -> AuthV4.signOut(object : AuthV4.AuthV4SignOutListener { override fun onAuthV4SignOut(result: ResultAPI) = cb(result) }) }
        AnalyticsCCUSender.reset()
        val player = TestGame.await<AuthV4.PlayerInfo?> { cb ->
            AuthV4.signIn(AuthV4.ProviderType.GUEST, object : AuthV4.AuthV4SignInListener {
                override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = cb(playerInfo)
            })
        }!!
        TestGame.eventually {
            // Waits for a ccu2 request whose answer.vid is the signed-in player's id.
            TestServers.backend.received("ActiveCcu/ccu2").any { (it["answer"] as Map<*, *>)["vid"] == player.playerId }
        }
    }

    @Test
    fun loggerListenerHearsTheGamesLogs() {
        val heard = mutableListOf<String>()
        // The listener may be called off the test thread, so writes and the read below both lock
        // on heard.
        LoggerImpl.setLoggerListener { type, tag, message -> synchronized(heard) { heard += "$type $tag $message" } }
        try {
            Logger.w("Game", "boss defeated")
            // The message arrives at Warning level with the tag prefixed "Hive/".
            TestGame.eventually { synchronized(heard) { heard.any { it.startsWith("Warning Hive/Game boss defeated") } } }
        } finally {
            LoggerImpl.removeLoggerListener()
        }
    }
}
