/*
 * Drives the AuthV4 sign-in API the way a game and a device would, under Robolectric. Each test
 * starts the example game against the test servers, calls the public AuthV4 methods, and works any
 * dialog, web page or started activity the SDK opens. Callback answers become plain values through
 * later, hosted and TestGame.await, and waitFor idles the main looper between polls so SDK work
 * posted there can run. Provider accounts are set on the libraries' test hooks before each call,
 * and the backend settings tests change are restored, with AuthV4.reset, after every test. start
 * must run before the helpers that read activity or game.
 */
package com.galvivo.authv4

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.TestGame
import com.galvivo.example.ExampleActivity
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.Resource
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.Tencent
import com.prilerex.hiveprotocol.TestServers
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * Result and player as the sign-in, connect and helper listeners deliver them; for connect, the
 * second value is the player that owns the provider account on a conflict, not the signed-in
 * player.
 */
private typealias SignedIn = Pair<ResultAPI, AuthV4.PlayerInfo?>

/**
 * Robolectric runs activities, dialogs and web views in the JVM; main-thread work posted by the
 * SDK runs when the test idles the main looper, which is why the helpers keep calling
 * idleMainLooper.
 */
@RunWith(RobolectricTestRunner::class)
class AuthV4Test {
    // A getter, so every use reads whatever TestServers.backend holds at that moment instead of
    // capturing one instance when the test class is built.
    private val backend get() = TestServers.backend
    // Assigned by start, or directly by the setup tests; the helpers that wait for started
    // activities read it, so using them before that throws UninitializedPropertyAccessException.
    private lateinit var activity: Activity
    // Controller of the running game activity; the WeChat case delivers new intents to the game
    // through it.
    private lateinit var game: ActivityController<ExampleActivity>

    // Every field derives from id; for example, googleAccount("g-1") gives display name "Name g-1"
    // and token "token-g-1", so a test can check that the name comes back from the server as
    // playerName.
    private fun googleAccount(id: String) = GoogleSignInAccount(id, "$id@example.com", "Name $id", Uri.parse("http://127.0.0.1/$id.png"), "token-$id", "code-$id")

    /** The process start: the manifest's init providers (Google's registers the Play services market). */
    @Before
    fun startProcessOnASignedOutDevice() {
        // Each test begins with no Google account, no Facebook or QQ user and no WeChat app, so a
        // provider signs in only after the test sets its user.
        GoogleSignIn.setTestAccount(null)
        LoginManager.setTestUser(null, null)
        Tencent.setTestUser(null, null)
        WXAPIFactory.setTestAppInstalled(false)
    }

    // Restores the backend: no maintenance entries, a null blacklist, no policy types, and both
    // the agreement and adult checks off.
    @After
    fun resetSdk() {
        backend.setMaintenance("[]")
        backend.setBlacklist("null")
        backend.setPolicyTypes()
        backend.setMetaData("agreement_show", false)
        backend.setMetaData("adult_confirm", false)
        // After reset the SDK is uninitialized; idling the looper here runs anything still posted,
        // so it does not fire during the next test.
        AuthV4.reset()
        ShadowLooper.idleMainLooper()
    }

    // Starts the game through TestGame, keeps its controller and activity for the helpers, and
    // returns the game's setup answer text, which tests search for autoSignIn=true or
    // autoSignIn=false.
    private fun start(): String = TestGame.start().let { (controller, answer) -> game = controller; activity = controller.get(); answer }

    // ---- waiting for answers and screens ----

    private fun <T> waitFor(what: () -> T?): T {
        // Up to 300 tries, 100 ms apart, about 30 s. The looper is idled before each try so
        // callbacks can fire, and the first non-null value leaves waitFor by a non-local return
        // from inside repeat.
        repeat(300) { ShadowLooper.idleMainLooper(); what()?.let { return it }; Thread.sleep(100) }
        throw AssertionError("timed out")
    }

    /** Starts a call whose answer comes after the test works a screen; the returned function waits for it. */
    private fun <T> later(call: ((T) -> Unit) -> Unit): () -> T {
        // Each answer is wrapped in a one-element list. A null T then still makes a non-null queue
        // entry, which waitFor can tell apart from an empty poll, and [0] unwraps it.
        val answers = LinkedBlockingQueue<List<T>>()
        // The call starts at once, before the test works any screen; only the wait is put off.
        call { answers.put(listOf(it)) }
        return { waitFor { answers.poll() }[0] }
    }

    /** Calls that open an SDK screen in its host activity: the device starts that activity, then the call answers. */
    private fun <T> hosted(call: ((T) -> Unit) -> Unit, onScreen: (ActivityController<HiveUiActivity>) -> Unit = {}): T {
        // The call must start first, because the SDK asks the device to launch its host activity
        // during the call, and the wait below depends on that request.
        val answer = later(call)
        // Robolectric records started activities instead of launching them. The test builds
        // HiveUiActivity from the recorded intent and sets it up, then onScreen works the dialog
        // or page shown in it.
        onScreen(Robolectric.buildActivity(HiveUiActivity::class.java, waitFor { shadowOf(activity).nextStartedActivity }).setup())
        return answer()
    }

    // A dismissed dialog stays the latest until a new one appears, so takeIf turns a closed dialog
    // into null and the wait goes on.
    private fun shownDialog(): Dialog = waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
    // Depth-first search of the view tree that returns the first WebView found, or null when the
    // tree has none.
    private fun View.webView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).webView() } }
    // Matches only a showing dialog that holds a web view, which skips plain dialogs such as the
    // maintenance notice.
    private fun shownWebView(): WebView = waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.webView() }
    // Waits until the page exists before dismissing, so the dismissed dialog is the page's own and
    // not an earlier one.
    private fun closePage() = shownWebView().let { shownDialog().dismiss() }

    /** The device's answer to a screen the SDK opened for a result; gives that screen's action. */
    private fun answerScreen(resultCode: Int): String? = waitFor { shadowOf(activity).nextStartedActivityForResult }.intent.also { shadowOf(activity).receiveResult(it, resultCode, null) }.action

    /** What the page does when the user picks something: it navigates to a scheme link the SDK catches. */
    private fun WebView.navigate(url: String) = shadowOf(this).webViewClient.shouldOverrideUrlLoading(this, url)

    /** A finger on the named button: down and up, then the button's click after its touch effect. */
    private fun Dialog.tap(name: String) {
        // Resource.getViewId resolves the id from the view's resource name in the dialog's
        // context, so the test names buttons the same way the layout does.
        val button = findViewById<View>(Resource.getViewId(context, name))
        // Down and up at the same point (1, 1) inside the button, with times of 0, make a tap
        // rather than a drag.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        // Two hundred ms of looper time let the click, posted after the button's touch effect, run
        // before the test waits for the answer.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
    }

    // Collects the text of every TextView under the dialog's decor view, depth first. Assertions
    // can then match titles and messages without knowing layout ids, and views that are neither
    // text nor groups add nothing.
    private fun Dialog.texts(): List<String> {
        fun View.all(): List<String> = (this as? TextView)?.let { listOf(it.text.toString()) } ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList()
        return window!!.decorView.all()
    }

    // ---- the API as a game calls it ----

    private fun signInListener(cb: (SignedIn) -> Unit) = object : AuthV4.AuthV4SignInListener { override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = cb(result to playerInfo) }
    // One object implements every listener whose callback carries only a ResultAPI, so any of
    // those API calls can forward to the same cb.
    private fun resultListener(cb: (ResultAPI) -> Unit) = object : AuthV4.AuthV4SignOutListener, AuthV4.AuthV4DisconnectListener, AuthV4.AuthV4ResolveConflictListener, AuthV4.AuthV4ShowProfileListener,
        AuthV4.AuthV4ShowInquiryListener, AuthV4.AuthV4ShowMyInquiryListener, AuthV4.AuthV4ShowChatbotInquiryListener, AuthV4.AuthV4ShowTermsListener, AuthV4.AuthV4AdultConfirmListener {
        override fun onAuthV4SignOut(result: ResultAPI) = cb(result)
        override fun onAuthV4Disconnect(result: ResultAPI) = cb(result)
        override fun onAuthV4ResolveConflict(result: ResultAPI) = cb(result)
        override fun onAuthV4ShowProfile(result: ResultAPI) = cb(result)
        override fun onAuthV4ShowInquiry(result: ResultAPI) = cb(result)
        override fun onAuthV4ShowMyInquiry(result: ResultAPI) = cb(result)
        override fun onAuthV4ShowChatbotInquiry(result: ResultAPI) = cb(result)
        override fun onAuthV4ShowTerms(result: ResultAPI) = cb(result)
        override fun onAuthV4AdultConfirm(result: ResultAPI) = cb(result)
    }

    /** Facebook's login screen runs in the SDK's host activity, which the test starts as the device would. */
    private fun <T> provider(type: ProviderType, call: ((T) -> Unit) -> Unit): T = if (type == ProviderType.FACEBOOK) hosted(call) else TestGame.await(call)
    // Only FACEBOOK goes through hosted. Every other provider, GUEST and AUTO included, is awaited
    // directly with TestGame.await.
    private fun signIn(type: ProviderType) = provider<SignedIn>(type) { AuthV4.signIn(type, signInListener(it)) }
    // Fails the test unless the guest sign-in succeeds, then returns the non-null player.
    private fun guest(): AuthV4.PlayerInfo = signIn(ProviderType.GUEST).let { (result, player) -> assertTrue("$result", result.isSuccess()); player!! }
    private fun signOut() = TestGame.await<ResultAPI> { AuthV4.signOut(resultListener(it)) }
    // On a conflict the result code is AuthV4ConflictPlayer and the second value is the player
    // that already owns the account.
    private fun connect(type: ProviderType) = provider<SignedIn>(type) { cb ->
        AuthV4.connect(type, object : AuthV4.AuthV4ConnectListener { override fun onAuthV4Connect(result: ResultAPI, conflictPlayer: AuthV4.PlayerInfo?) = cb(result to conflictPlayer) })
    }
    private fun disconnect(type: ProviderType) = TestGame.await<ResultAPI> { AuthV4.disconnect(type, resultListener(it)) }
    // Settles a pending conflict by player id; with none pending it answers
    // AuthV4InvalidConflictInfo.
    private fun selectConflict(playerId: Long) = TestGame.await<SignedIn> { AuthV4.selectConflict(playerId, signInListener(it)) }
    // Returns a waiter, not the answer, because with show=true the notice dialog must be dismissed
    // before the listener is called.
    private fun maintenance(show: Boolean, blacklist: Boolean = false) = later<Pair<ResultAPI, List<AuthV4.AuthV4MaintenanceInfo>?>> { cb ->
        val listener = object : AuthV4.AuthV4MaintenanceListener { override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) = cb(result to maintenanceInfo) }
        // Both checks use the same listener type; the blacklist flag only chooses between
        // checkBlacklist and checkMaintenance.
        if (blacklist) AuthV4.checkBlacklist(show, listener) else AuthV4.checkMaintenance(show, listener)
    }
    // Deferred too, because Helper calls may open a conflict prompt or a Google games screen that
    // the test must answer first.
    private fun helper(call: (AuthV4.Helper.AuthV4HelperListener) -> Unit) = later<SignedIn> { cb ->
        call(object : AuthV4.Helper.AuthV4HelperListener { override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = cb(result to playerInfo) })
    }

    // ---- jobs ----

    @Test
    fun setupShowsTheMaintenanceNoticeAndTheTermsThenAnswersTheDeviceAndItsProviders() {
        // This test builds the activity itself instead of calling start, so it can see and work
        // the setup screens.
        TestServers.use()
        // One maintenance entry, which setup must show before the terms.
        backend.setMaintenance("""[{"title":"Server check","message":"Back soon","button":"OK","action":3}]""")
        // With agreement_show on, setup shows the terms page and then the privacy page.
        backend.setMetaData("agreement_show", true)
        // Drops answers left by earlier runs, so the poll below sees only this setup's answer.
        ExampleActivity.answers.clear()
        activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        val notice = shownDialog()
        assertTrue(notice.texts().toString(), notice.texts().containsAll(listOf("Server check", "Back soon")))
        notice.dismiss()
        // the terms page, then the privacy page, each accepted
        listOf("terms", "privacy").forEach { type ->
            val page = shownWebView()
            // Each page's URL names its type, and the list checks terms first, then privacy, so
            // the order is checked as well.
            assertTrue(shadowOf(page).lastLoadedUrl, shadowOf(page).lastLoadedUrl.contains("/Terms/$type?"))
            // The agree link accepts the page; the SDK then loads the next page, or finishes setup
            // after privacy.
            page.navigate("c2s://activeuser?agree=Y")
        }
        val answer = waitFor { ExampleActivity.answers.poll() }
        // Success, no saved session, and a did value other than null.
        assertTrue(answer, answer.contains("Success") && answer.contains("autoSignIn=false") && !answer.contains("did=null"))
        // The provider list ends the answer, and getIdpList must return the same four providers in
        // the same order.
        assertTrue(answer, answer.endsWith("providers=[GUEST, HIVE, GOOGLE, FACEBOOK]"))
        assertEquals(listOf(ProviderType.GUEST, ProviderType.HIVE, ProviderType.GOOGLE, ProviderType.FACEBOOK), AuthV4.getIdpList())
    }

    @Test
    fun aSlowAgreementPageIsNotSkippedByTheTimeoutOfThePageBefore() {
        TestServers.use()
        backend.setMetaData("agreement_show", true)
        ExampleActivity.answers.clear()
        activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        // the terms page loads at once and is accepted 5 s later
        val page = shownWebView()
        // The web view client is the SDK's page handler; calling its callbacks by hand decides
        // exactly when each page starts and finishes loading.
        val engine = shadowOf(page).webViewClient
        engine.onPageStarted(page, shadowOf(page).lastLoadedUrl, null)
        engine.onPageFinished(page, shadowOf(page).lastLoadedUrl)
        // Five seconds pass on the looper clock while the terms page sits open before it is
        // accepted.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        page.navigate("c2s://activeuser?agree=Y")
        // the privacy page takes 6 s to load, then is accepted
        waitFor { shadowOf(page).lastLoadedUrl.takeIf { it.contains("/Terms/privacy?") } }
        engine.onPageStarted(page, shadowOf(page).lastLoadedUrl, null)
        // Six seconds of loading pass without onPageFinished, yet the dialog must still be
        // showing, so no timer started during the terms page has closed it.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        engine.onPageFinished(page, shadowOf(page).lastLoadedUrl)
        page.navigate("c2s://activeuser?agree=Y")
        // Accepting the slow page still completes setup with success.
        assertTrue(waitFor { ExampleActivity.answers.poll() }.contains("Success"))
    }

    @Test
    fun guestSignInIsResumedByAutoSignInAfterARestartUntilSignOutOrReset() {
        start()
        val player = guest()
        // Guest sign-in makes the guest the current player and saves a session, so auto sign-in
        // turns on.
        assertEquals(player.playerId, AuthV4.getPlayerInfo()?.playerId)
        assertTrue(AuthV4.isAutoSignIn())
        // a restart: the process memory is gone, the saved player stays
        AuthV4Impl.memoryReset()
        assertTrue(start().contains("autoSignIn=true"))
        // AUTO signs in from the saved session and must bring back the same player id and token.
        val (result, again) = signIn(ProviderType.AUTO)
        assertTrue("$result", result.isSuccess())
        assertEquals(player.playerId, again?.playerId)
        assertEquals(player.playerToken, again?.playerToken)
        // Sign-out clears the player and the saved session, so after the next restart AUTO answers
        // AuthV4SessionNotExist.
        assertTrue(signOut().isSuccess())
        assertNull(AuthV4.getPlayerInfo())
        assertFalse(AuthV4.isAutoSignIn())
        AuthV4Impl.memoryReset()
        assertTrue(start().contains("autoSignIn=false"))
        assertEquals(ResultAPI.Code.AuthV4SessionNotExist, signIn(ProviderType.AUTO).first.code)
        // the same device signs in as the same guest again; a reset forgets setup and the player
        assertEquals(player.playerId, guest().playerId)
        // Reset forgets setup and the player; sign-in answers AuthV4NotInitialized until start
        // runs setup again.
        AuthV4.reset()
        ShadowLooper.idleMainLooper()
        assertEquals(ResultAPI.Code.AuthV4NotInitialized, signIn(ProviderType.GUEST).first.code)
        assertTrue(start().contains("autoSignIn=false"))
    }

    @Test
    fun googleAndFacebookSignInWithTheDevicesAccounts() {
        start()
        // The account must be set before signIn, since the SDK reads the device account during the
        // call.
        GoogleSignIn.setTestAccount(googleAccount("g-1"))
        val (result, google) = signIn(ProviderType.GOOGLE)
        assertTrue("$result", result.isSuccess())
        // providerInfoData is keyed by provider, and the provider user id is the id given to
        // googleAccount.
        assertEquals("g-1", google!!.providerInfoData[ProviderType.GOOGLE]?.providerUserId)
        // the account's profile went up to the server and came back
        assertEquals("Name g-1", google.playerName)
        // A signed-in player must sign out before another sign-in, or the call answers
        // AuthV4SessionExist.
        signOut()
        LoginManager.setTestUser("fb-1", "fb-token")
        val (fbResult, facebook) = signIn(ProviderType.FACEBOOK)
        assertTrue("$fbResult", fbResult.isSuccess())
        assertEquals("fb-1", facebook!!.providerInfoData[ProviderType.FACEBOOK]?.providerUserId)
        // A Facebook account with no link makes a new player, different from the Google one.
        assertNotEquals(google.playerId, facebook.playerId)
        signOut()
        Tencent.setTestUser("qq-1", "qq-token")
        val (qqResult, qq) = signIn(ProviderType.QQ)
        assertTrue("$qqResult", qqResult.isSuccess())
        assertEquals("qq-1", qq!!.providerInfoData[ProviderType.QQ]?.providerUserId)
        signOut()
        // a HIVE member under GDPR: the policy page shows after the sign-in page, and closing it finishes the sign-in
        backend.setPolicyTypes("GDPR")
        val (hiveResult, hive) = hosted<SignedIn>({ AuthV4.signIn(ProviderType.HIVE, signInListener(it)) }) {
            val signInPage = shownWebView()
            // The link carries uid, session key and member; uid becomes the provider user id
            // checked below.
            signInPage.navigate("hive://login?uid=hive-1&sessionkey=session-1&member=member-1")
            // A different web view after sign-in shows that a second page opened.
            assertNotSame(signInPage, shownWebView())
            // Closing the policy page completes the sign-in rather than cancelling it.
            closePage()
        }
        assertTrue("$hiveResult", hiveResult.isSuccess())
        assertEquals("hive-1", hive!!.providerInfoData[ProviderType.HIVE]?.providerUserId)
    }

    @Test
    fun providersWithoutASignedInUserAnswerAsTheirServiceDoes() {
        start()
        // Google with no account on the device: the sign-in screen opens and comes back cancelled
        val google = later<SignedIn> { AuthV4.signIn(ProviderType.GOOGLE, signInListener(it)) }
        // Answered as cancelled, the sign-in reports AuthV4ResponseFailSigninProvider, not
        // CANCELED, and gives no player.
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, answerScreen(Activity.RESULT_CANCELED))
        val (googleResult, googlePlayer) = google()
        assertEquals(ResultAPI.Code.AuthV4ResponseFailSigninProvider, googleResult.code)
        assertNull(googlePlayer)
        // Facebook with no test user answers CANCELED in errorCode.
        assertEquals(ResultAPI.CANCELED, signIn(ProviderType.FACEBOOK).first.errorCode)
        // These providers answer NOT_SUPPORTED.
        for (type in listOf(ProviderType.APPLE, ProviderType.TWITTER, ProviderType.WEIBO)) assertEquals("$type", ResultAPI.NOT_SUPPORTED, signIn(type).first.errorCode)
        // no QQ account signs in; without the WeChat app nothing is sent, with it the user cancels
        for (type in listOf(ProviderType.QQ, ProviderType.WECHAT)) assertEquals("$type", ResultAPI.Code.AuthV4ResponseFailSigninProvider, signIn(type).first.code)
        WXAPIFactory.setTestAppInstalled(true)
        // Built by hand instead of with later, because the answer arrives only after the game
        // activity gets a new intent.
        val weChat = LinkedBlockingQueue<SignedIn>()
        AuthV4.signIn(ProviderType.WECHAT, signInListener { weChat.put(it) })
        // WeChat's answer comes back to the game's activity
        assertEquals(ResultAPI.Code.AuthV4ResponseFailSigninProvider, waitFor { game.newIntent(Intent()); weChat.poll() }.first.code)
        // the sign-in pages of HIVE and Apple, closed without signing in
        for (type in listOf(ProviderType.HIVE, ProviderType.SIGNIN_APPLE)) {
            // Dismissing the page dialog without any link cancels the sign-in.
            val (result, _) = hosted<SignedIn>({ AuthV4.signIn(type, signInListener(it)) }) { shownDialog().dismiss() }
            assertEquals("$type", ResultAPI.CANCELED, result.errorCode)
        }
        // None of these failed or cancelled sign-ins left a current player.
        assertNull(AuthV4.getPlayerInfo())
        // a signed-in player must sign out before another sign-in
        guest()
        assertEquals(ResultAPI.Code.AuthV4SessionExist, signIn(ProviderType.GUEST).first.code)
    }

    @Test
    fun signInPickerSignsInWithTheChosenProviderOrCancels() {
        start()
        // The picker is a dialog; dismissing it answers CANCELED.
        val cancelled = later<SignedIn> { AuthV4.showSignIn(signInListener(it)) }
        shownDialog().dismiss()
        assertEquals(ResultAPI.CANCELED, cancelled().first.errorCode)
        val chosen = later<SignedIn> { AuthV4.showSignIn(signInListener(it)) }
        // Picking GUEST on the picker page signs in with that provider and makes the player
        // current.
        shownWebView().navigate("hive://signin?idp=GUEST")
        val (result, player) = chosen()
        assertTrue("$result", result.isSuccess())
        assertEquals(player?.playerId, AuthV4.getPlayerInfo()?.playerId)
    }

    @Test
    fun facebookFriendsListGivesTheFriendsWhoPlayAndTheirPlayers() {
        start()
        LoginManager.setTestUser("fb-11", "fb-token")
        // fb-11 signs in once, so it owns a player before it appears in a friends list.
        val friend = signIn(ProviderType.FACEBOOK).second!!
        signOut()
        // The next Graph profile is fb-10, with friends fb-11 and fb-12.
        GraphRequest.setTestProfile("fb-10", "Name fb-10", "http://127.0.0.1/fb-10.png", "fb-11", "fb-12")
        LoginManager.setTestUser("fb-10", "fb-token")
        val me = signIn(ProviderType.FACEBOOK).second!!
        // Name and image come from that Graph profile.
        assertEquals("Name fb-10", me.playerName)
        assertEquals("http://127.0.0.1/fb-10.png", me.playerImageUrl)
        // fb-12 does not play the game
        val (result, players) = TestGame.await<Pair<ResultAPI, Map<String, Long>?>> { cb ->
            AuthV4.getProviderFriendsList(ProviderType.FACEBOOK, object : AuthV4.AuthV4ProviderFriendsListener {
                override fun onGetProviderFriendsList(result: ResultAPI, providerType: ProviderType, providerUserIdList: Map<String, Long>?) = cb(result to providerUserIdList) })
        }
        assertTrue("$result", result.isSuccess())
        // Only friends who own a player appear, as a map from provider user id to player id; fb-12
        // never signed in, so it is left out.
        assertEquals(mapOf("fb-11" to friend.playerId), players)
    }

    @Test
    fun connectLinksAProviderToThePlayerAndDisconnectUnlinksIt() {
        start()
        val player = guest()
        GoogleSignIn.setTestAccount(googleAccount("g-2"))
        // Links g-2 to the signed-in guest.
        assertTrue(connect(ProviderType.GOOGLE).first.isSuccess())
        assertEquals("g-2", AuthV4.getPlayerInfo()!!.providerInfoData[ProviderType.GOOGLE]?.providerUserId)
        signOut()
        GoogleSignIn.setTestAccount(googleAccount("g-2"))
        // The linked account now signs in to the same player.
        assertEquals(player.playerId, signIn(ProviderType.GOOGLE).second?.playerId)
        assertTrue(disconnect(ProviderType.GOOGLE).isSuccess())
        assertNull(AuthV4.getPlayerInfo()!!.providerInfoData[ProviderType.GOOGLE])
        // A second disconnect answers AuthV4ProviderAlreadyDisconnected.
        assertEquals(ResultAPI.Code.AuthV4ProviderAlreadyDisconnected, disconnect(ProviderType.GOOGLE).code)
        signOut()
        GoogleSignIn.setTestAccount(googleAccount("g-2"))
        // Once unlinked, g-2 makes a new player.
        assertNotEquals(player.playerId, signIn(ProviderType.GOOGLE).second?.playerId)
    }

    @Test
    fun aConflictIsResolvedBySwitchingBindingOrKeepingThePlayer() {
        start()
        val a = guest()
        GoogleSignIn.setTestAccount(googleAccount("g-3"))
        // Player a now owns g-3.
        connect(ProviderType.GOOGLE)
        signOut()
        LoginManager.setTestUser("fb-3", "fb-token")
        // Player b owns fb-3 and is signed in.
        val b = signIn(ProviderType.FACEBOOK).second!!
        // switch: Google belongs to player a, who is signed in
        GoogleSignIn.setTestAccount(googleAccount("g-3"))
        // Connecting g-3 while b is signed in conflicts, and the owner given back is a.
        val (conflict, other) = connect(ProviderType.GOOGLE)
        assertEquals(ResultAPI.Code.AuthV4ConflictPlayer, conflict.code)
        assertEquals(a.playerId, other?.playerId)
        // Choosing a switches the session to a.
        assertEquals(a.playerId, selectConflict(a.playerId).second?.playerId)
        // keep: the conflict is dropped and player a stays without Facebook
        assertEquals(ResultAPI.Code.AuthV4ConflictPlayer, connect(ProviderType.FACEBOOK).first.code)
        // resolveConflict keeps a and drops the pending conflict, so Facebook stays unlinked and
        // selectConflict has nothing left to act on.
        assertTrue(TestGame.await<ResultAPI> { AuthV4.resolveConflict(resultListener(it)) }.isSuccess())
        assertNull(AuthV4.getPlayerInfo()!!.providerInfoData[ProviderType.FACEBOOK])
        assertEquals(ResultAPI.Code.AuthV4InvalidConflictInfo, selectConflict(a.playerId).first.code)
        // bind, chosen on the selection page: Facebook moves from player b to player a
        LoginManager.setTestUser("fb-3", "fb-token")
        // A fresh connect raises the conflict again, with b as the owner.
        assertEquals(b.playerId, connect(ProviderType.FACEBOOK).second?.playerId)
        val selected = later<SignedIn> {
            // Each map describes one player on the selection page; only player_id and level are
            // passed.
            AuthV4.showConflictSelection(mapOf("player_id" to a.playerId, "level" to 3), mapOf("player_id" to b.playerId, "level" to 9), signInListener(it))
        }
        // The page's success link with a's id binds fb-3 to a, and the listener answers with a.
        shownWebView().navigate("hive://selectidp?action=success&playerid=${a.playerId}")
        val (result, bound) = selected()
        assertTrue("$result", result.isSuccess())
        assertEquals(a.playerId, bound?.playerId)
        assertEquals("fb-3", bound!!.providerInfoData[ProviderType.FACEBOOK]?.providerUserId)
    }

    @Test
    fun profileIsReadAndShown() {
        start()
        val player = guest()
        // Asking for one id must return exactly that id's profile.
        val (result, profiles) = TestGame.await<Pair<ResultAPI, ArrayList<AuthV4.ProfileInfo>?>> { cb ->
            AuthV4.getProfile(arrayListOf(player.playerId), object : AuthV4.AuthV4GetProfileListener { override fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<AuthV4.ProfileInfo>?) = cb(result to profileInfoList) })
        }
        assertTrue("$result", result.isSuccess())
        assertEquals(listOf(player.playerId), profiles!!.map { it.playerId })
        // showProfile answers success once its page is closed.
        val shown = later<ResultAPI> { AuthV4.showProfile(player.playerId, resultListener(it)) }
        closePage()
        assertTrue(shown().isSuccess())
    }

    @Test
    fun inquiryPagesOpenFullScreenAndAnswerWhenClosed() {
        start()
        // Without a signed-in player the inquiry call answers AuthV4SigninFirst and opens nothing.
        assertEquals(ResultAPI.Code.AuthV4SigninFirst, TestGame.await<ResultAPI> { AuthV4.showMyInquiry(resultListener(it)) }.code)
        guest()
        val pages = listOf<(((ResultAPI) -> Unit) -> Unit)>(
            { AuthV4.showInquiry(resultListener(it)) }, { AuthV4.showMyInquiry(resultListener(it)) }, { AuthV4.showChatbotInquiry("{\"level\":3}", resultListener(it)) })
        // Each page opens in the host activity; destroying that activity closes the page, and each
        // call must then answer success.
        for (page in pages) assertTrue(hosted(page) { it.destroy() }.isSuccess())
    }

    @Test
    fun termsPageShowsTheReviewAddress() {
        start()
        val shown = later<ResultAPI> { AuthV4.showTerms(resultListener(it)) }
        val page = shownWebView()
        // The terms call loads the review page.
        assertTrue(shadowOf(page).lastLoadedUrl, shadowOf(page).lastLoadedUrl.contains("/Terms/terms/review"))
        // Dismissing the terms dialog still answers success, unlike adult confirmation, whose
        // closed page answers CANCELED.
        shownDialog().dismiss()
        assertTrue(shown().isSuccess())
    }

    @Test
    fun adultConfirmationIsSkippedOrAnsweredOnItsPage() {
        start()
        // Each invocation starts a new request and returns its waiter, so confirm()() starts a
        // request and waits for it at once.
        val confirm = { later<ResultAPI> { AuthV4.showAdultConfirm(resultListener(it)) } }
        assertEquals(ResultAPI.Code.AuthV4SigninFirst, confirm()().code)
        guest()
        // the server needs no confirmation: no page
        assertTrue(confirm()().isSuccess())
        // With adult_confirm off the call succeeds without ever creating a dialog.
        assertNull(ShadowDialog.getLatestDialog())
        backend.setMetaData("adult_confirm", true)
        val confirmed = confirm()
        // result=Y on the page's link confirms.
        shownWebView().navigate("c2s://adultAuthResult?result=Y")
        assertTrue(confirmed().isSuccess())
        val closed = confirm()
        closePage()
        // Closing the page without an answer gives CANCELED.
        assertEquals(ResultAPI.CANCELED, closed().errorCode)
    }

    @Test
    fun maintenanceAndBlacklistAreReportedAndShown() {
        start()
        backend.setMaintenance("""[{"title":"Server check","message":"Back soon","button":"OK","action":3}]""")
        // With show=true the notice appears, and the listener answers only after it is dismissed.
        val shown = maintenance(show = true)
        assertTrue(shownDialog().texts().contains("Server check"))
        shownDialog().dismiss()
        val (result, list) = shown()
        assertTrue("$result", result.isSuccess())
        // The listener also gets the entries, with titles taken from the backend JSON.
        assertEquals(listOf("Server check"), list!!.map { it.title })
        // without showing, the blocked player's notice comes back to the game only
        guest()
        // The entry's block_category_title becomes the notice title.
        backend.setBlacklist("""{"block_category_title":"Blocked","block_msg":"Cheating","block_button":"OK","block_category_action":3}""")
        assertEquals(listOf("Blocked"), maintenance(show = false, blacklist = true)().second!!.map { it.title })
        // show=false returns the entry but opens no dialog.
        assertNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing })
        val blocked = maintenance(show = true, blacklist = true)
        assertTrue(shownDialog().texts().contains("Blocked"))
        shownDialog().dismiss()
        assertEquals(listOf("Blocked"), blocked().second!!.map { it.title })
    }

    @Test
    fun talkPlusTokenIsGivenToASignedInPlayer() {
        start()
        // A function, so each call asks the SDK again; before sign-in it answers
        // AuthV4SigninFirst.
        val token = { TestGame.await<Pair<ResultAPI, String?>> { cb ->
            AuthV4.getHiveTalkPlusLoginToken(object : AuthV4.AuthV4GetHiveTalkPlusLoginTokenListener { override fun onAuthV4GetHiveTalkPlusLoginToken(resultApi: ResultAPI, loginToken: String?) = cb(resultApi to loginToken) })
        } }
        assertEquals(ResultAPI.Code.AuthV4SigninFirst, token().first.code)
        guest()
        val (result, value) = token()
        assertTrue("$result", result.isSuccess())
        // A signed-in player gets a token that is neither null nor blank.
        assertFalse(value.isNullOrBlank())
    }

    @Test
    fun helperSyncsTheDeviceAccountAndItsConflictPromptKeepsOrSwitches() {
        start()
        GoogleSignIn.setTestAccount(googleAccount("g-4"))
        // Player other owns g-4.
        val other = signIn(ProviderType.GOOGLE).second!!
        signOut()
        val player = guest()
        GoogleSignIn.setTestAccount(googleAccount("g-5"))
        // The guest player is linked to g-5.
        assertTrue(connect(ProviderType.GOOGLE).first.isSuccess())
        val sync = { helper { AuthV4.Helper.syncAccount(ProviderType.GOOGLE, it) }() }
        // The device account g-5 matches the link, so the sync succeeds.
        assertTrue(sync().first.isSuccess())
        // the device's account changed to one another player owns; the prompt's "no" keeps the player
        GoogleSignIn.setTestAccount(googleAccount("g-4"))
        // With the device account changed to g-4, which other owns, the sync reports the conflict
        // along with that owner.
        val (conflict, conflictPlayer) = sync()
        assertEquals(ResultAPI.Code.AuthV4ConflictPlayer, conflict.code)
        assertEquals(other.playerId, conflictPlayer?.playerId)
        // showConflict opens the prompt; its main button keeps the current player and answers
        // AuthV4PlayerResolved.
        val kept = helper { AuthV4.Helper.showConflict(it) }
        shownDialog().tap("hive_helper_conflict_dialog_main_button")
        assertEquals(ResultAPI.Code.AuthV4PlayerResolved, kept().first.code)
        assertEquals(player.playerId, AuthV4.getPlayerInfo()?.playerId)
        // and "yes" switches to the other player
        GoogleSignIn.setTestAccount(googleAccount("g-4"))
        assertEquals(ResultAPI.Code.AuthV4ConflictPlayer, sync().first.code)
        val switched = helper { AuthV4.Helper.showConflict(it) }
        // The sub button switches: the answer is AuthV4PlayerChange and other becomes the current
        // player.
        shownDialog().tap("hive_helper_conflict_dialog_sub_button")
        val (result, now) = switched()
        assertEquals(ResultAPI.Code.AuthV4PlayerChange, result.code)
        assertEquals(other.playerId, now?.playerId)
        assertEquals(other.playerId, AuthV4.getPlayerInfo()?.playerId)
    }

    @Test
    fun helperAchievementsAndLeaderboardsGoToGoogle() {
        start()
        guest()
        GoogleSignIn.setTestAccount(googleAccount("g-6"))
        // without Google the leaderboard connects it first
        val board = helper { AuthV4.Helper.showLeaderboard(it) }
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", answerScreen(Activity.RESULT_OK))
        assertTrue(board().first.isSuccess())
        assertEquals("g-6", AuthV4.getPlayerInfo()!!.providerInfoData[ProviderType.GOOGLE]?.providerUserId)
        // Unlocking and submitting open no screen, so each answer can be awaited at once.
        assertTrue(helper { AuthV4.Helper.achievementsUnlock("ach-1", it) }().first.isSuccess())
        assertTrue(helper { AuthV4.Helper.leaderboardsSubmitScore("board-1", 42L, it) }().first.isSuccess())
        val achievements = helper { AuthV4.Helper.showAchievements(it) }
        // The achievements screen opens for a result and succeeds once answered OK.
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", answerScreen(Activity.RESULT_OK))
        assertTrue(achievements().first.isSuccess())
    }
}
