package com.galvivo.authv4.devicemanagement

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.TestGame
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.R
import com.facebook.login.LoginManager
import java.util.concurrent.LinkedBlockingQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DeviceManagementTest {

    init { org.robolectric.shadows.ShadowLog.stream = System.out }
    private val answers = LinkedBlockingQueue<ResultAPI>()

    @After
    fun signOut() {
        LoginManager.setTestUser(null, null)
        AuthV4.reset()
        ShadowLooper.idleMainLooper()
    }

    /** A member: signed in with Facebook, whose login screen runs in the SDK's host activity. */
    private fun signInMember(id: String) {
        TestGame.start()
        LoginManager.setTestUser(id, "token-$id")
        val signedIn = LinkedBlockingQueue<ResultAPI>()
        AuthV4.signIn(AuthV4.ProviderType.FACEBOOK, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = signedIn.put(result)
        })
        Robolectric.buildActivity(HiveUiActivity::class.java, until { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }).setup()
        val result = until { signedIn.poll() }
        assertTrue(result.toString(), result.isSuccess())
    }

    private fun show() = AuthV4.showDeviceManagement(object : AuthV4.AuthV4ShowDeviceManagementListener {
        override fun onAuthV4ShowDeviceManagement(result: ResultAPI) { answers.put(result) }
    })

    private fun <T : Any> until(what: () -> T?): T {
        repeat(300) {
            ShadowLooper.idleMainLooper()
            what()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    /** The next screen opened: created, shown and laid out; [title] is the text it shows. */
    private fun screen(title: Int): Activity {
        val intent = until { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        assertEquals(HiveUiActivity::class.java.name, intent.component?.className)
        val activity = Robolectric.buildActivity(HiveUiActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        val text = shadowOf(activity.window.decorView).innerText()
        assertTrue(text, text.contains(activity.getString(title)))
        return activity
    }

    /** A finger's tap: the screens' buttons answer touches, not clicks. */
    private fun Activity.tap(id: Int) {
        val view = findViewById<View>(id)
        val (x, y) = view.width / 2f to view.height / 2f
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0))
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun registerThroughTheSubscriptionGuide() {
        signInMember("register")
        show()
        screen(R.string.hive_device_management_title_a1).tap(R.id.hive_device_management_active_button)
        screen(R.string.hive_device_management_title_a2).apply {
            findViewById<View>(R.id.hive_device_management_check_layout).performClick()
            tap(R.id.hive_device_management_active_button)
        }
        screen(R.string.hive_device_management_title_a3).apply {
            type(R.id.hive_device_management_button_input, "1012345678")
            tap(R.id.hive_device_management_active_button)
        }
        screen(R.string.hive_device_management_title_a4).apply {
            type(R.id.hive_device_management_button_input, "123456")
            tap(R.id.hive_device_management_active_button)
        }
        screen(R.string.hive_device_management_title_a5).tap(R.id.hive_device_management_active_button)
        val result = until { answers.poll() }
        assertTrue(result.toString(), result.isSuccess())
    }
}
