/*
 * Signs a Google test account into the SDK under Robolectric and checks the Play Games calls that
 * follow: achievements, leaderboards, the leaderboard screen intent and the player id. The
 * listener-based calls are turned into plain return values through TestGame.await. Each test signs
 * out before and after its work, so no Google session carries over between tests.
 */
package com.galvivo.game

import com.galvivo.AuthV4
import com.galvivo.ProviderGoogle
import com.galvivo.ResultAPI
import com.galvivo.TestGame
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProviderGoogleTest {

    private fun signOut() =
        TestGame.await<ResultAPI> { cb -> AuthV4.signOut(object : AuthV4.AuthV4SignOutListener { override fun onAuthV4SignOut(result: ResultAPI) = cb(result) }) }

    @After
    fun tearDown() {
        // Signing out and dropping the test account leaves the next test with no Google session on
        // the SDK or the device.
        signOut()
        GoogleSignIn.setTestAccount(null)
    }

    /**
     * Wraps an achievements call so its listener's result becomes the return value; leaderboards
     * below does the same for leaderboard calls.
     */
    private fun achievements(call: (ProviderGoogle.GoogleAchievementsListener) -> Unit) = TestGame.await<ResultAPI> { cb ->
        call(object : ProviderGoogle.GoogleAchievementsListener { override fun onAchievementsResult(resultAPI: ResultAPI) = cb(resultAPI) })
    }

    private fun leaderboards(call: (ProviderGoogle.GoogleLeaderboardsListener) -> Unit) = TestGame.await<ResultAPI> { cb ->
        call(object : ProviderGoogle.GoogleLeaderboardsListener { override fun onLeaderboardsResult(resultAPI: ResultAPI) = cb(resultAPI) })
    }

    @Test
    fun googleSignedInPlayerReachesAchievementsLeaderboardsAndPlayerId() {
        val activity = TestGame.start().first.get()
        signOut() // a session another test left in this sandbox
        // This account carries a server auth code, which getGooglePlayerId must hand back
        // unchanged.
        GoogleSignIn.setTestAccount(GoogleSignInAccount("g-account-1", "player@example.com", "Player", null, "id-token", "auth-code"))
        val signIn = TestGame.await<ResultAPI> { cb ->
            AuthV4.signIn(AuthV4.ProviderType.GOOGLE, object : AuthV4.AuthV4SignInListener {
                override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = cb(result)
            })
        }
        assertTrue(signIn.toString(), signIn.isSuccess())
        assertTrue(ProviderGoogle.isConnected())

        assertTrue(achievements { ProviderGoogle.achievementsUnlock("ach_first_win", it) }.isSuccess())
        assertTrue(achievements { ProviderGoogle.achievementsIncrement("ach_ten_wins", 1, it) }.isSuccess())
        assertTrue(leaderboards { ProviderGoogle.leaderboardsSubmitScore("lb_high", 1200L, it) }.isSuccess())
        ProviderGoogle.showLeaderboards(object : ProviderGoogle.GoogleLeaderboardsListener { override fun onLeaderboardsResult(resultAPI: ResultAPI) {} })
        // showLeaderboards must start the games leaderboard intent for a result from the game's
        // activity.
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", shadowOf(activity).nextStartedActivityForResult.intent.action)

        val player = TestGame.await<Triple<ResultAPI, String, String>> { cb ->
            ProviderGoogle.getGooglePlayerId(object : ProviderGoogle.GooglePlayerIdListener {
                override fun onPlayerIdResult(resultAPI: ResultAPI, googlePlayerId: String, authCode: String) = cb(Triple(resultAPI, googlePlayerId, authCode))
            })
        }
        // The player id is checked only for its leading g, not its full value.
        assertTrue(player.first.isSuccess() && player.second.startsWith("g"))
        assertEquals("auth-code", player.third)
    }

    @Test
    fun gamesCallsAnswerWhenTheDeviceKeepsAGoogleSessionTheSdkDidNotConnect() {
        TestGame.start()
        signOut()
        // the device signs the account in, but without a server auth code the SDK's connection fails
        GoogleSignIn.setTestAccount(GoogleSignInAccount("g-account-2", "player2@example.com", "Player 2", null, "id-token", null))
        // The sign-in result is not checked; only the calls after it matter.
        TestGame.await<ResultAPI> { cb ->
            AuthV4.signIn(AuthV4.ProviderType.GOOGLE, object : AuthV4.AuthV4SignInListener {
                override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = cb(result)
            })
        }
        // isConnected still reports true, and a score submit must still answer, with the
        // leaderboards failure code.
        assertTrue(ProviderGoogle.isConnected())
        assertEquals(ResultAPI.Code.AuthV4GoogleResponseFailLeaderboardsSubmitScore,
            leaderboards { ProviderGoogle.leaderboardsSubmitScore("lb_high", 1200L, it) }.code)
    }
}
