/*
 * Exercises the v1 Auth API through V1Game, an activity that forwards its lifecycle to
 * HiveActivity, against the TestServers back end. V1Game.start gives a fresh install, and
 * TestGame.await turns listener callbacks into return values. Web helpers drive the pages the SDK
 * opens, whether a HiveUiActivity or a dialog, by finding their WebView and feeding links to its
 * WebViewClient as if tapped. conflict() builds a guest session beside a previously used account
 * and is shared by the bind and selection tests. The back-end metadata and the flags tests change
 * are reset in finally blocks.
 */
package com.galvivo.auth

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.TestGame
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.SocialKeys
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.prilerex.hiveprotocol.TestServers
import java.net.URL
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** A game on Auth v1: forwards its lifecycle to HiveActivity; [start] initializes it with Auth.initialize. */
class V1Game : Activity() {
    /**
     * Gives HiveActivity the chance to wrap the base context before the activity uses it.
     */
    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(HiveActivity.attachBaseContext(newBase))
    /**
     * Forwarding happens after super on the way up and before super on the way down.
     */
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); HiveActivity.onCreate(this, savedInstanceState) }
    override fun onStart() { super.onStart(); HiveActivity.onStart(this) }
    override fun onResume() { super.onResume(); HiveActivity.onResume(this) }
    override fun onPause() { HiveActivity.onPause(this); super.onPause() }
    override fun onStop() { HiveActivity.onStop(this); super.onStop() }
    override fun onDestroy() { HiveActivity.onDestroy(this); super.onDestroy() }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Activity and permission results are passed on too, which is how the SDK sees the sign-in
        // screens it starts for a result.
        super.onActivityResult(requestCode, resultCode, data); HiveActivity.onActivityResult(this, requestCode, resultCode, data)
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        HiveActivity.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    companion object {
        /** A fresh install (stored state deleted, SDK memory reset) started and initialized; answers initialize. */
        fun start(initialize: Boolean = true, device: String = "device-" + UUID.randomUUID()): Pair<ResultAPI, Auth.AuthInitResult?>? {
            TestServers.use()
            ShadowBuild.setModel(device)
            HiveLifecycle.isSetup = false // a game runs Auth v1 or AuthV4; a v4 test before may have set this sandbox up
            // Deletes the stored properties and resets AuthImpl's memory, so nothing from an
            // earlier start survives.
            Property.INSTANCE.deletePropertyFile()
            AuthImpl.memoryReset()
            // setup() runs create, start and resume, which forward into HiveActivity.
            Robolectric.buildActivity(V1Game::class.java).setup()
            // With initialize false it returns null, leaving the test to call initialize itself.
            return if (initialize) initialize() else null
        }

        fun initialize(): Pair<ResultAPI, Auth.AuthInitResult?> = TestGame.await { cb ->
            Auth.initialize(object : Auth.AuthInitializeListener {
                override fun onAuthInitialize(result: ResultAPI, authInitResult: Auth.AuthInitResult?) = cb(result to authInitResult)
            })
        }
    }
}

/** Idles the main looper until [what] gives an answer (what a background request brings back). */
fun <T : Any> waitFor(what: () -> T?): T {
    // Makes 500 tries 20 ms apart, about 10 s, and returns the first non-null answer.
    repeat(500) {
        ShadowLooper.idleMainLooper()
        what()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("nothing within 10 s")
}

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    @After
    fun tearDown() = AuthImpl.memoryReset() // AuthV4.setup refuses to run beside an initialized Auth v1

    data class Login(val result: ResultAPI, val type: Auth.LoginType?, val current: Auth.Account?, val used: Auth.Account?)

    private fun listener(cb: (Login) -> Unit) = object : Auth.AuthLoginListener {
        override fun onAuthLogin(result: ResultAPI, loginType: Auth.LoginType?, currentAccount: Auth.Account?, usedAccount: Auth.Account?) =
            cb(Login(result, loginType, currentAccount, usedAccount))
    }

    /** The Hive web page (login or logout) the SDK opened, on screen. */
    private fun webPage(): HiveUiActivity {
        // The next activity started on the application must be a HiveUiActivity, which is then
        // built and shown.
        val intent = waitFor { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        assertEquals(HiveUiActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(HiveUiActivity::class.java, intent).setup().get()
    }

    /** The user leaves the Hive web page the SDK opened. */
    @Suppress("DEPRECATION")
    private fun closeWebPage() = webPage().onBackPressed()

    /** On the Hive login page the user signs in as [uid]: the page's login link goes back to the SDK. */
    private fun signInOnPage(uid: String) {
        val web = webView(webPage().window.decorView)!!
        // Takes the URL the WebView loaded, adds uid as a query parameter, and fetches that page's
        // text from the back end.
        val page = URL(Uri.parse(shadowOf(web).lastLoadedUrl).buildUpon().appendQueryParameter("uid", uid).toString()).readText()
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, Regex("href=\"(hive://login[^\"]+)\"").find(page)!!.groupValues[1].replace("&amp;", "&"))
    }

    /** An ACCOUNT login signs in as [uid] on the Hive login page, or closes the page when null. */
    private fun login(type: Auth.LoginType, uid: String? = null) = TestGame.await<Login> { cb ->
        Auth.login(type, listener(cb))
        // Only ACCOUNT opens a page. With no uid the page is backed out of, which reaches the game
        // as AuthHIVESocialLoginCancelled.
        if (type == Auth.LoginType.ACCOUNT) uid?.let { signInOnPage(it) } ?: closeWebPage()
    }

    private fun logout(page: Boolean) = TestGame.await<ResultAPI> { cb ->
        Auth.logout(object : Auth.AuthLogoutListener { override fun onAuthLogout(result: ResultAPI) = cb(result) })
        // page is true when the logout opens a page that has to be closed before logout answers.
        if (page) closeWebPage()
    }

    /** [uid]'s account exists elsewhere, this device plays as a guest, then signs [uid] in: a conflict. */
    private fun conflict(uid: String): Login {
        V1Game.start()
        // First signs uid in on a fresh install and logs out, so the back end knows that account.
        val account = login(Auth.LoginType.ACCOUNT, uid).current!!
        assertTrue(logout(page = true).isSuccess())
        assertNull(Property.INSTANCE.getValue(SocialKeys.UID)) // the logout page ended the Hive session
        val guest = login(Auth.LoginType.GUEST).current!!
        // Signing uid in over the guest yields SELECT, with current as the guest and used as the
        // earlier account.
        val conflict = login(Auth.LoginType.ACCOUNT, uid)
        assertEquals(Auth.LoginType.SELECT, conflict.type)
        assertEquals(guest.vid, conflict.current!!.vid)
        assertEquals(account.vid, conflict.used!!.vid)
        return conflict
    }

    @Test
    fun initializeAnswersGuestWithTheDeviceDid() {
        val (result, init) = V1Game.start()!!
        assertTrue(result.toString(), result.isSuccess())
        assertEquals(Auth.LoginType.GUEST, init!!.loginType)
        assertFalse(init.isAuthorized)
        // The did must be non-empty and match the one HiveLifecycle keeps.
        assertTrue(!init.did.isNullOrEmpty())
        assertEquals(init.did, HiveLifecycle.account.did)
        assertEquals(Auth.LoginType.GUEST, Auth.getLoginType())
    }

    @Test
    fun initializeShowsTheAgreementTheServerAsksFor() {
        V1Game.start(initialize = false)
        // With agreement_show on, initialize opens UserAgreeDialog before answering. The finally
        // block turns it back off.
        TestServers.backend.setMetaData("agreement_show", true)
        try {
            // A plain variable rather than await, because the agreement screen must be driven
            // before the answer can arrive.
            var answer: ResultAPI? = null
            Auth.initialize(object : Auth.AuthInitializeListener {
                override fun onAuthInitialize(result: ResultAPI, authInitResult: Auth.AuthInitResult?) { answer = result }
            })
            val intent = waitFor { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
            assertEquals(UserAgreeDialog::class.java.name, intent.component?.className)
            val screen = Robolectric.buildActivity(UserAgreeDialog::class.java, intent).setup()
            // the user agrees on the page, which closes
            val web = webView(screen.get().window.decorView)!!
            shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "c2s://activeuser?agreement=Y")
            // Advances the looper 500 ms, so the page's delayed close has run before isFinishing
            // is checked.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
            assertTrue(screen.get().isFinishing)
            screen.destroy()
            // Initialize answers only after the agreement screen is destroyed.
            assertTrue(waitFor { answer }.isSuccess())
        } finally {
            TestServers.backend.setMetaData("agreement_show", false)
        }
    }

    @Test
    fun guestLoginSignsInWithANewSession() {
        V1Game.start()
        val login = login(Auth.LoginType.GUEST)
        assertTrue(login.result.toString(), login.result.isSuccess())
        assertEquals(Auth.LoginType.GUEST, login.type)
        assertTrue(!login.current!!.vid.isNullOrEmpty() && !login.current!!.accessToken.isNullOrEmpty())
        assertEquals(login.current!!.vid, Auth.getAccount().vid)
        // After a guest login, the stored login type becomes AUTO for the next start.
        assertEquals(Auth.LoginType.AUTO, Auth.getLoginType())
    }

    @Test
    fun accountLoginSignsTheHiveUserIn() {
        V1Game.start()
        // Closing the login page without signing in yields AuthHIVESocialLoginCancelled.
        assertEquals(ResultAPI.Code.AuthHIVESocialLoginCancelled, login(Auth.LoginType.ACCOUNT).result.code)
        val login = login(Auth.LoginType.ACCOUNT, "u-account")
        assertTrue(login.result.toString(), login.result.isSuccess())
        assertEquals(Auth.LoginType.ACCOUNT, login.type)
        assertEquals("u-account", login.current!!.uid)
        assertEquals(login.current!!.vid, Auth.getAccount().vid)
        assertTrue(!Auth.getAccount().accessToken.isNullOrEmpty())
    }

    @Test
    fun bindLoginTakesTheChosenAccount() {
        val conflict = conflict("u-bind")
        // Binding to the earlier account's vid makes it the current account.
        val bind = TestGame.await<Login> { cb -> Auth.bindLogin(conflict.used!!.vid!!, listener(cb)) }
        assertTrue(bind.result.toString(), bind.result.isSuccess())
        assertEquals(conflict.used!!.vid, bind.current!!.vid)
        assertEquals(conflict.used!!.vid, Auth.getAccount().vid)
        assertEquals(Auth.LoginType.AUTO, Auth.getLoginType())
    }

    @Test
    fun loginSelectionPageChoosesAnAccount() {
        val conflict = conflict("u-select")
        val chosen = conflict.used!!.vid!!
        val select = TestGame.await<Login> { cb ->
            Auth.showLoginSelection(mapOf("vid" to conflict.current!!.vid!!), mapOf("vid" to chosen), listener(cb))
            val page = waitFor { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && webView(it) != null } }
            val web = webView(page)!!
            shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "c2s://logincenter?vid=$chosen")
        }
        assertTrue(select.result.toString(), select.result.isSuccess())
        assertEquals(chosen, select.current!!.vid)
        assertEquals(chosen, Auth.getAccount().vid)
    }

    private fun webView(dialog: Dialog): WebView? = webView(dialog.window?.decorView)

    /**
     * Depth-first search through view groups for the first WebView, returning null for a null view
     * or a plain view.
     */
    private fun webView(v: android.view.View?): WebView? = when (v) {
        is WebView -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { webView(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun logoutSignsOutAndDropsTheSession() {
        V1Game.start()
        login(Auth.LoginType.GUEST)
        // This logout opens no page, so nothing needs closing.
        val result = logout(page = false)
        assertTrue(result.toString(), result.isSuccess())
        assertNull(Auth.getAccount().vid)
        // After logout the login type is ACCOUNT, and AUTO has no session left to use.
        assertEquals(Auth.LoginType.ACCOUNT, Auth.getLoginType())
        assertEquals(ResultAPI.Code.AuthInvalidParamSessionKey, login(Auth.LoginType.AUTO).result.code)
    }

    @Test
    fun resetWaitsForTheLoginInProgress() {
        V1Game.start()
        // Records the stored DID before the reset.
        val did = Property.INSTANCE.getValue(AuthKeys.DID)
        val login = TestGame.await<Login> { cb ->
            Auth.login(Auth.LoginType.ACCOUNT, listener(cb))
            val page = webPage()
            // reset runs while the login page is up. After idling, the DID is unchanged, because
            // the reset waits for the login in progress.
            Auth.reset()
            ShadowLooper.idleMainLooper()
            assertEquals(did, Property.INSTANCE.getValue(AuthKeys.DID))
            // Backing out then ends the login as a cancel.
            @Suppress("DEPRECATION") page.onBackPressed()
        }
        assertEquals(ResultAPI.Code.AuthHIVESocialLoginCancelled, login.result.code)
    }

    @Test
    fun termsShowTheReviewPageUntilClosed() {
        V1Game.start()
        val result = TestGame.await<ResultAPI> { cb ->
            Auth.showTerms(object : Auth.AuthShowTermsListener { override fun onAuthShowTerms(result: ResultAPI) = cb(result) })
            // Idles so the terms dialog is shown before it is inspected.
            ShadowLooper.idleMainLooper()
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog is TermsDialog && dialog.isShowing)
            assertTrue(shadowOf(webView(dialog)!!).lastLoadedUrl!!.contains("terms/review"))
            // Dismissing the dialog is what lets showTerms answer with success.
            dialog.dismiss()
        }
        assertTrue(result.isSuccess())
    }

    /**
     * onScreen receives the maintenance popup once it appears. Without onScreen, no popup is
     * waited for.
     */
    private fun checkMaintenance(isShow: Boolean, onScreen: ((Dialog) -> Unit)? = null) = TestGame.await<Pair<ResultAPI, Auth.AuthMaintenanceInfo?>> { cb ->
        Auth.checkMaintenance(isShow, object : Auth.AuthMaintenanceListener {
            override fun onAuthMaintenance(result: ResultAPI, authMaintenanceInfo: Auth.AuthMaintenanceInfo?) = cb(result to authMaintenanceInfo)
        })
        onScreen?.invoke(waitFor { ShadowDialog.getLatestDialog() as? AuthMaintenancePopupDialog })
    }

    /**
     * The action number selects the action type, as these tests show: 1 gives OPEN_URL, 2 gives
     * EXIT and 3 gives DONE.
     */
    private fun notice(action: Int) = mapOf("title" to "Maintenance", "message" to "back soon", "button" to "OK", "action" to action, "url" to "https://example.com/notice")

    @Test
    fun maintenanceNoticeIsShownAndAnswered() {
        V1Game.start()
        // Cleared in finally, so no notice leaks into a later check.
        TestServers.backend.setMetaData("notice", notice(3))
        try {
            val (result, info) = checkMaintenance(true) { dialog ->
                assertTrue(dialog.isShowing)
                dialog.dismiss()
            }
            assertTrue(result.isSuccess())
            assertEquals("Maintenance", info!!.title)
            assertEquals(Auth.AuthMaintenanceActionType.DONE, info.action)
        } finally {
            TestServers.backend.setMetaData("notice", null)
        }
    }

    @Test
    fun maintenanceBranches() {
        V1Game.start()
        val backend = TestServers.backend
        try {
            // no notice: success without info
            assertNull(checkMaintenance(true).second)
            // not shown: the info alone, action from the notice
            backend.setMetaData("notice", notice(1))
            // With isShow false, no popup appears, and the info still carries the notice's action.
            assertEquals(Auth.AuthMaintenanceActionType.OPEN_URL, checkMaintenance(false).second!!.action)
            // shown with the exit event on: the game is told to exit
            backend.setMetaData("notice", notice(2))
            // With the exit event on, an EXIT notice answers AuthMaintenanceActionExit_DoExit once
            // the popup is dismissed.
            ConfigurationImpl.setExitEventEnabled(true)
            val (exit, info) = checkMaintenance(true) { it.dismiss() }
            assertEquals(ResultAPI.Code.AuthMaintenanceActionExit_DoExit, exit.code)
            assertEquals(Auth.AuthMaintenanceActionType.EXIT, info!!.action)
            // popups off: no screen even when asked
            AuthImpl.setShowsNoticePopup(false)
            // Clears the recorded dialogs, so getLatestDialog is null unless this check shows a
            // new one.
            ShadowDialog.reset()
            assertTrue(checkMaintenance(true).first.isSuccess())
            assertNull(ShadowDialog.getLatestDialog())
        } finally {
            backend.setMetaData("notice", null)
            ConfigurationImpl.setExitEventEnabled(false)
            // Restores the notice, the exit event and popups for whatever runs after.
            AuthImpl.setShowsNoticePopup(true)
        }
    }

    @Test
    fun adultConfirmAnswersWhenNoConfirmationIsNeeded() {
        V1Game.start()
        login(Auth.LoginType.GUEST)
        // Without adult_confirm metadata, showAdultConfirm answers success without any page.
        val result = TestGame.await<ResultAPI> { cb ->
            Auth.showAdultConfirm(object : Auth.AuthAdultConfirmListener { override fun onAuthAdultConfirm(result: ResultAPI) = cb(result) })
        }
        assertTrue(result.toString(), result.isSuccess())
        // a confirmation page closed without confirming reaches the game as a cancel
        TestServers.backend.setMetaData("adult_confirm", true)
        try {
            var answer: ResultAPI? = null
            Auth.showAdultConfirm(object : Auth.AuthAdultConfirmListener { override fun onAuthAdultConfirm(result: ResultAPI) { answer = result } })
            // Dismissing the confirmation dialog without confirming must give ResultAPI.CANCELED.
            waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }.dismiss()
            assertEquals(ResultAPI.CANCELED, waitFor { answer }.errorCode)
        } finally {
            TestServers.backend.setMetaData("adult_confirm", null)
        }
    }

    @Test
    fun emergencyModeRestoresTheStoredSessionWithoutTheServer() {
        V1Game.start()
        // Returns false before any guest session has been stored.
        assertFalse(Auth.setEmergencyModeWithUid("u-emergency"))
        val guest = login(Auth.LoginType.GUEST).current!!
        // onSignOut drops the in-memory session. Emergency mode then restores the stored guest's
        // vid and token under the given uid.
        HiveLifecycle.onSignOut()
        assertTrue(Auth.setEmergencyModeWithUid("u-emergency"))
        assertEquals(guest.vid, Auth.getAccount().vid)
        assertEquals("u-emergency", Auth.getAccount().uid)
        assertEquals(guest.accessToken, Auth.getAccount().accessToken)
    }

    @Test
    fun loginTypeBranches() {
        V1Game.start(initialize = false)
        // Login before initialize answers AuthNotInitialized.
        assertEquals(ResultAPI.Code.AuthNotInitialized, login(Auth.LoginType.GUEST).result.code)
        V1Game.initialize()
        // AUTO with no stored session fails with AuthInvalidParamSessionKey.
        assertEquals(ResultAPI.Code.AuthInvalidParamSessionKey, login(Auth.LoginType.AUTO).result.code)
        val guest = login(Auth.LoginType.GUEST).current!!
        // A second GUEST login while the guest is signed in answers AuthInvalidParamVID.
        assertEquals(ResultAPI.Code.AuthInvalidParamVID, login(Auth.LoginType.GUEST).result.code)
        // a stored session makes the next start AUTO, and AUTO takes the guest path
        AuthImpl.memoryReset()
        assertEquals(Auth.LoginType.AUTO, V1Game.initialize().second!!.loginType)
        assertEquals(guest.vid, login(Auth.LoginType.AUTO).current!!.vid)
        // a session the server no longer holds: the guest is dropped, ACCOUNT next
        Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, "stale")
        val stale = login(Auth.LoginType.AUTO)
        assertEquals(ResultAPI.Code.AuthInvalidGuestSession, stale.result.code)
        assertEquals(Auth.LoginType.ACCOUNT, Auth.getLoginType())
        // an account once signed in on this device: the server's preLogin makes a fresh install ACCOUNT
        login(Auth.LoginType.ACCOUNT, "u-types")
        // Same device model after an account login: the fresh install starts as ACCOUNT and
        // already authorized.
        val fresh = V1Game.start(device = android.os.Build.MODEL)!!.second!!
        assertEquals(Auth.LoginType.ACCOUNT, fresh.loginType)
        assertTrue(fresh.isAuthorized)
    }
}
