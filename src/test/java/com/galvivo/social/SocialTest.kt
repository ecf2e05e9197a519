package com.galvivo.social

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.facebook.internal.FacebookDialogBase
import com.facebook.login.LoginManager
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.SocialFacebook
import com.galvivo.SocialHive
import com.galvivo.SocialV4
import com.galvivo.TestGame
import com.prilerex.hiveprotocol.UrlManager
import com.tencent.tauth.Tencent
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SocialTest {

    /**
     * Static SDK state outlives each test, so the test user, dialog completion and Facebook
     * session are cleared so each test starts with no Facebook account.
     */
    @After
    fun tearDown() {
        LoginManager.setTestUser(null, null)
        FacebookDialogBase.setTestCompletes(false)
        SocialFacebookImpl.getInstance().disconnect()
    }

    /** The game's start; TestGame creates the Facebook init provider with the manifest's others. */
    private fun startWithFacebook() {
        TestGame.start()
    }

    /**
     * Like TestGame.await, and meanwhile the device opens each screen the SDK starts (handed to
     * [onScreen]); the gallery answers with a picked photo.
     */
    private fun <T> awaitWithScreens(onScreen: (Activity) -> Unit = {}, call: ((T) -> Unit) -> Unit): T {
        // Each answer is wrapped in a list because the queue rejects null, and T may be nullable
        // (the QQ test awaits a JSONObject?).
        val answers = LinkedBlockingQueue<List<T>>()
        call { answers.put(listOf(it)) }
        var top: Activity? = null
        // 300 rounds of at most 100 ms each give the 30 s limit named below.
        repeat(300) {
            // Runs posted callbacks and activity starts before the next started intent is read.
            ShadowLooper.idleMainLooper()
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { intent ->
                if (intent.component != null) {
                    @Suppress("UNCHECKED_CAST")
                    top = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get().also(onScreen)
                } else {
                    val photo = File.createTempFile("photo", ".png").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
                    shadowOf(top).receiveResult(intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
                }
            }
            // The poll is also each round's wait. The first answer ends the loop, and later ones
            // are dropped.
            answers.poll(100, TimeUnit.MILLISECONDS)?.let { return it[0] }
        }
        throw AssertionError("no answer within 30 s")
    }

    private fun signInAsGuest() = TestGame.await<ResultAPI> { cb ->
        AuthV4.signIn(AuthV4.ProviderType.GUEST, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = cb(result)
        })
    }

    private fun showCommunity(type: SocialV4.ProviderType, onScreen: (Activity) -> Unit = {}) = awaitWithScreens<ResultAPI>(onScreen) { cb ->
        SocialV4.showCommunity(type, object : SocialV4.SocialV4ShowCommunityListener {
            override fun onShowCommunity(result: ResultAPI) = cb(result)
        })
    }

    /**
     * Depth-first search of the view tree for the first WebView; null when there is none.
     */
    private fun View.webView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.let { group ->
        (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).webView() }
    }

    @Test
    fun communityOpensForASignedInPlayerAndAnswersWhenClosed() {
        TestGame.start()
        // Signed out first, so the community is asked for without a player.
        TestGame.await<ResultAPI> { cb ->
            AuthV4.signOut(object : AuthV4.AuthV4SignOutListener { override fun onAuthV4SignOut(result: ResultAPI) = cb(result) })
        }
        assertEquals(ResultAPI.Code.SocialNeedSignIn, showCommunity(SocialV4.ProviderType.HIVE).code)
        assertEquals(ResultAPI.Code.SocialInvalidParam, showCommunity(SocialV4.ProviderType.FACEBOOK).code)

        assertTrue(signInAsGuest().isSuccess())
        val closed = showCommunity(SocialV4.ProviderType.HIVE) { screen ->
            assertTrue(shadowOf(screen.window.decorView.webView()).lastLoadedUrl.startsWith(UrlManager.CommunityWeb.view + "?"))
            // Closing the screen is what makes showCommunity answer; without it the wait runs out
            // after 30 s.
            screen.onBackPressed()
        }
        assertTrue(closed.toString(), closed.isSuccess())
    }

    @Test
    fun sharePhotoSignsInToFacebookAndSharesThePickedPhoto() {
        startWithFacebook()
        fun share() = awaitWithScreens<ResultAPI> { cb ->
            SocialV4.sharePhoto(SocialV4.ProviderType.FACEBOOK, object : SocialV4.SocialV4SharePhotoListener {
                override fun onShare(result: ResultAPI) = cb(result)
            })
        }
        // no Facebook account on the device: the sign-in is cancelled
        assertEquals(ResultAPI.Code.SocialCancelConnect, share().code)

        // With a Facebook account and dialogs that complete, the same share call now signs in and
        // shares.
        LoginManager.setTestUser("fb-7", "token-7")
        FacebookDialogBase.setTestCompletes(true)
        val shared = share()
        assertTrue(shared.toString(), shared.isSuccess())
        assertTrue(SocialFacebook.isLogin())
    }

    @Test
    fun facebookProfileAndAnEmptyFriendsList() {
        startWithFacebook()
        LoginManager.setTestUser("fb-7", "token-7")
        // A pair lets one await carry both the result and the profile list.
        val (result, me) = awaitWithScreens<Pair<ResultAPI, List<SocialFacebook.ProfileFacebook>>> { cb -> SocialFacebook.getMyProfile { r, l -> cb(r to l) } }
        assertTrue(result.toString(), result.isSuccess())
        assertEquals("fb-7", me.single().uid)

        val (friendsResult, friends) = awaitWithScreens<Pair<ResultAPI, List<SocialFacebook.ProfileFacebook>>> { cb -> SocialFacebook.getFriends { r, l -> cb(r to l) } }
        assertTrue(friendsResult.isSuccess())
        assertEquals(0, friends.size)
    }

    @Test
    fun facebookMessageInvitationAndPostCompleteOrAreCancelled() {
        startWithFacebook()
        LoginManager.setTestUser("fb-7", "token-7")
        val message = SocialFacebook.SocialFacebookMessage().apply { recipients = arrayOf("fb-8"); dialogTitle = "Help"; message = "Send a life"; data = "life" }
        fun send() = awaitWithScreens<ResultAPI> { cb -> SocialFacebook.sendMessageFacebook(message) { cb(it) } }
        fun invite() = awaitWithScreens<ResultAPI> { cb -> SocialFacebook.showInvitationDialog(message) { r, _ -> cb(r) } }
        fun post() = awaitWithScreens<ResultAPI> { cb -> SocialFacebook.postFacebookWithContentURL("https://game.example/stage/3") { cb(it) } }

        // the user closes the Facebook dialogs
        assertEquals(ResultAPI.Code.SocialFacebookCancelSendMessage, send().code)
        assertEquals(ResultAPI.Code.SocialFacebookCancelShowInvitation, invite().code)
        assertEquals(ResultAPI.Code.SocialFacebookCancelPost, post().code)

        // From here the same three dialogs complete instead of being closed.
        FacebookDialogBase.setTestCompletes(true)
        assertTrue(send().isSuccess())
        assertTrue(invite().isSuccess())
        assertTrue(post().isSuccess())
    }

    @Test
    fun qqSocialAsksQQThroughItsProvider() {
        TestGame.start()
        fun request(apiName: String) = awaitWithScreens<JSONObject?> { cb ->
            assertEquals(0, SocialHive.socialRequest("qq", apiName, null, object : SocialHive.SocialRequestListener {
                override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) = cb(responseJsonData)
            }))
        }
        // no QQ account on the device: the login closes cancelled
        val cancelled = request("social/request_user_token")!!
        assertEquals("qq", cancelled.getString("service"))
        assertEquals(-9, cancelled.getInt("error_code"))
        assertNull(cancelled.opt("token"))
        Tencent.setTestUser("qq-1", "qq-token")
        val token = request("social/request_user_token")!!
        assertEquals("qq-token", token.getString("token"))
        assertEquals("qq-1", token.getString("openId"))
        // a connected QQ logs out once
        assertEquals(1, request("social/logout")!!.getInt("result"))
        assertEquals(0, request("social/logout")!!.getInt("result"))
        // Static QQ state is not cleared in tearDown, so it is reset here for later tests.
        Tencent.setTestUser(null, null)
    }
}
