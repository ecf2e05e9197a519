package com.galvivo.authv4.devicemanagement

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.login.LoginManager
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.TestGame
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.R
import com.prilerex.hiveprotocol.TestServers
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DeviceManagementTest {
    private val answers = LinkedBlockingQueue<ResultAPI>()
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())
    private val account get() = HiveLifecycle.account

    @After
    fun signOut() {
        TestServers.backend.setMetaData("sms_limit", null)
        TestServers.backend.setMetaData("max_device_count", 5)
        LoginManager.setTestUser(null, null)
        AuthV4.reset()
        ShadowLooper.idleMainLooper()
        while (app.nextStartedActivity != null) continue
    }

    private fun <T : Any> until(what: () -> T?): T {
        repeat(300) {
            ShadowLooper.idleMainLooper()
            what()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    /** A member: signed in with Facebook, whose login screen runs in the SDK's host activity. */
    private fun signInMember(id: String) {
        TestGame.start()
        LoginManager.setTestUser(id, "token-$id")
        val signedIn = LinkedBlockingQueue<ResultAPI>()
        AuthV4.signIn(AuthV4.ProviderType.FACEBOOK, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = signedIn.put(result)
        })
        Robolectric.buildActivity(HiveUiActivity::class.java, until { app.nextStartedActivity }).setup()
        assertTrue(until { signedIn.poll() }.isSuccess())
    }

    private fun show() = AuthV4.showDeviceManagement(object : AuthV4.AuthV4ShowDeviceManagementListener {
        override fun onAuthV4ShowDeviceManagement(result: ResultAPI) = answers.put(result)
    })

    /** The next screen opened, created and laid out; [title] is a text it shows. */
    private fun screen(title: Int, vararg more: String): Activity {
        val intent = until { app.nextStartedActivity }
        assertEquals(HiveUiActivity::class.java.name, intent.component?.className)
        val activity = Robolectric.buildActivity(HiveUiActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        val text = shadowOf(activity.window.decorView).innerText()
        (more.toList() + activity.getString(title)).forEach { assertTrue("'$it' in: $text", text.contains(it)) }
        return activity
    }

    /** A finger's tap: the screens' buttons answer touches, not clicks. */
    private fun View.tap() {
        val (x, y) = width / 2f to height / 2f
        val now = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0))
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
    }

    private fun Activity.tap(id: Int) = findViewById<View>(id).tap()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.row(index: Int): View = until { findViewById<RecyclerView>(R.id.hive_device_management_device_management_info_recycler_view).getChildAt(index) }

    private fun View.title() = findViewById<TextView>(R.id.hive_device_management_device_management_info_item_title).text.toString()

    /** The code the SMS brought to the phone. */
    private val smsCode get() = TestServers.backend.lastSmsCode()

    /** The verification code screen: a wrong code is refused on the screen, the SMS's code goes on. */
    private fun enterCode(wrongFirst: Boolean = false) = screen(R.string.hive_device_management_title_a4).apply {
        if (wrongFirst) {
            type(R.id.hive_device_management_button_input, "x$smsCode")
            tap(R.id.hive_device_management_active_button)
            val error = until { findViewById<TextView>(R.id.hive_device_management_error_message).takeIf { it.visibility == View.VISIBLE } }
            assertEquals(getString(R.string.hive_device_management_120), error.text.toString())
        }
        type(R.id.hive_device_management_button_input, smsCode)
        tap(R.id.hive_device_management_active_button)
    }

    private fun devices() = DeviceManagementNetwork.deviceGet(account)

    /** Subscription guide, consent, phone number, SMS code, registration guide naming this device. */
    private fun register(wrongCodeFirst: Boolean = false): ResultAPI {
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
        enterCode(wrongCodeFirst)
        screen(R.string.hive_device_management_title_a5_2, android.os.Build.MODEL).tap(R.id.hive_device_management_active_button)
        return until { answers.poll() }
    }

    /** The phone set and devices registered from other devices, under an SMS sent to that phone; their seqs. */
    private fun registeredElsewhere(vararg names: String): List<String> {
        val sent = TestGame.await { cb -> DeviceManagementNetwork.smsSend(account, "82", "1087654321", "device/set-user", cb) }
        return names.mapIndexed { i, name ->
            if (i == 0) TestGame.await { cb -> DeviceManagementNetwork.deviceSetUser(account, "82", "1087654321", sent.signature, "key-$name", name, cb) }.seq
            else TestGame.await { cb -> DeviceManagementNetwork.deviceAdd(account, sent.signature, "key-$name", name, cb) }.seq
        }
    }

    @Test
    fun guestGetsTheGuestGuide() {
        TestGame.start()
        assertTrue(TestGame.await<ResultAPI> { cb ->
            AuthV4.signIn(AuthV4.ProviderType.GUEST, object : AuthV4.AuthV4SignInListener {
                override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = cb(result)
            })
        }.isSuccess())
        show()
        screen(R.string.hive_device_management_title_c0).tap(R.id.hive_device_management_active_button)
        assertEquals(ResultAPI.Code.AuthV4NotSupportedProviderType, until { answers.poll() }.code)
    }

    @Test
    fun registerThroughTheSubscriptionGuide() {
        signInMember("register")
        assertTrue(register(wrongCodeFirst = true).isSuccess())
        val devices = devices()
        assertEquals("82" to "1012345678", devices.phoneCode to devices.phoneNumber)
        assertEquals(1, devices.device!!.length())
        assertEquals(DeviceManagement.key, devices.device!!.getJSONObject(0).getString("device_key"))
        assertEquals(devices.device!!.getJSONObject(0).getString("seq"), DeviceManagement.mySeq)
    }

    @Test
    fun seqLookupGivesTheStoredName() {
        signInMember("seqname")
        registeredElsewhere("Tablet")
        assertEquals("Tablet", DeviceManagementNetwork.deviceGetSeq(account, "key-Tablet").deviceName)
    }

    @Test
    fun renameAndDeleteInTheDeviceList() {
        signInMember("manage")
        register()
        val sent = TestGame.await { cb -> DeviceManagementNetwork.smsSend(account, null, null, "device/add", cb) }
        TestGame.await { cb -> DeviceManagementNetwork.deviceAdd(account, sent.signature, "key-tablet", "Tablet", cb) }
        show()
        val list = screen(R.string.hive_device_management_title_c1, android.os.Build.MODEL, "Tablet")
        // this device first, then the tablet: rename it
        list.row(1).findViewById<View>(R.id.hive_device_management_device_management_info_item_edit).tap()
        screen(R.string.hive_device_management_title_c5).apply {
            type(R.id.hive_device_management_button_input, "Old tablet")
            tap(R.id.hive_device_management_active_button)
        }
        until { list.row(1).title().takeIf { it == "Old tablet" } }
        assertEquals("Old tablet", devices().device!!.getJSONObject(1).getString("device_name"))
        // delete it
        list.row(1).findViewById<View>(R.id.hive_device_management_device_management_info_item_delete).tap()
        screen(R.string.hive_device_management_title_c2).tap(R.id.hive_device_management_active_button)
        // the screen has taken the delete's answer (and marked the re-check) before it is closed
        until { list.findViewById<RecyclerView>(R.id.hive_device_management_device_management_info_recycler_view).adapter!!.itemCount.takeIf { it == 1 } }
        assertEquals(1, devices().device!!.length())
        list.tap(R.id.hive_device_management_button_close)
        assertTrue(until { answers.poll() }.isSuccess())
    }

    @Test
    fun changeThePhoneNumber() {
        signInMember("phone")
        register()
        show()
        screen(R.string.hive_device_management_title_c1).tap(R.id.hive_device_management_active_button)
        screen(R.string.hive_device_management_title_c10, "+82 1012345678").tap(R.id.hive_device_management_active_button)
        // the code sent to the current number, then the new number and its own code
        screen(R.string.hive_device_management_title_c11).apply {
            type(R.id.hive_device_management_button_input, smsCode)
            tap(R.id.hive_device_management_active_button)
        }
        screen(R.string.hive_device_management_title_c12).apply {
            type(R.id.hive_device_management_button_input_1, "1055556666")
            tap(R.id.hive_device_management_send_verification_code_button)
            until { findViewById<View>(R.id.hive_device_management_button_input_2).takeIf { it.isEnabled } }
            type(R.id.hive_device_management_button_input_2, smsCode)
            findViewById<View>(R.id.hive_device_management_check_layout).performClick()
            tap(R.id.hive_device_management_active_button)
        }
        screen(R.string.hive_device_management_title_c14).tap(R.id.hive_device_management_active_button)
        assertTrue(until { answers.poll() }.isSuccess())
        assertEquals("82" to "1055556666", devices().let { it.phoneCode to it.phoneNumber })
    }

    @Test
    fun cancelTheService() {
        signInMember("cancel")
        register()
        show()
        screen(R.string.hive_device_management_title_c1).tap(R.id.hive_device_management_cancel_button)
        screen(R.string.hive_device_management_title_c7).tap(R.id.hive_device_management_active_button)
        enterCode()
        screen(R.string.hive_device_management_title_c8).tap(R.id.hive_device_management_active_button)
        assertTrue(until { answers.poll() }.isSuccess())
        assertEquals("" to 0, devices().let { it.phoneNumber to it.device!!.length() })
    }

    @Test
    fun notRegisteredDeviceIsAddedAfterVerification() {
        signInMember("elsewhere")
        registeredElsewhere("Tablet")
        show()
        screen(R.string.hive_device_management_title_b1).tap(R.id.hive_device_management_active_button)
        enterCode()
        screen(R.string.hive_device_management_title_a5_2, android.os.Build.MODEL).tap(R.id.hive_device_management_active_button)
        assertTrue(until { answers.poll() }.isSuccess())
        assertEquals(DeviceManagement.key, devices().device!!.getJSONObject(1).getString("device_key"))
    }

    @Test
    fun devicesExceededMakesRoomThenRegisters() {
        signInMember("exceeded")
        TestServers.backend.setMetaData("max_device_count", 2)
        registeredElsewhere("Tablet", "TV")
        show()
        screen(R.string.hive_device_management_title_b2).tap(R.id.hive_device_management_active_button)
        val list = screen(R.string.hive_device_management_title_c1, "Tablet", "TV")
        list.row(0).findViewById<View>(R.id.hive_device_management_device_management_info_item_delete).tap()
        screen(R.string.hive_device_management_title_c2).tap(R.id.hive_device_management_active_button)
        // the screen has taken the delete's answer (and marked the re-check) before it is closed
        until { list.findViewById<RecyclerView>(R.id.hive_device_management_device_management_info_recycler_view).adapter!!.itemCount.takeIf { it == 1 } }
        assertEquals(1, devices().device!!.length())
        list.tap(R.id.hive_device_management_button_close)
        // room made: this device is verified and registered under the name the player gives
        enterCode()
        screen(R.string.hive_device_management_title_a5).apply {
            type(R.id.hive_device_management_button_input, "My phone")
            tap(R.id.hive_device_management_active_button)
        }
        screen(R.string.hive_device_management_title_a5_2, "My phone").tap(R.id.hive_device_management_active_button)
        assertTrue(until { answers.poll() }.isSuccess())
        val devices = devices().device!!
        assertEquals(listOf("TV", "My phone"), (0 until devices.length()).map { devices.getJSONObject(it).getString("device_name") })
    }

    @Test
    fun errorGuides() {
        signInMember("errors")
        val (tablet, _) = registeredElsewhere("Tablet", "TV")
        // no more codes: the not-registered guide leads to the verification-code limit guide
        TestServers.backend.setMetaData("sms_limit", 0)
        show()
        screen(R.string.hive_device_management_title_b1).tap(R.id.hive_device_management_active_button)
        screen(R.string.hive_device_management_title_b3).tap(R.id.hive_device_management_button_close)
        assertEquals(ResultAPI.Code.AuthV4NotRegisteredDevice, until { answers.poll() }.code)

        // from the device list: the phone change hits the same limit
        TestServers.backend.setMetaData("max_device_count", 2)
        show()
        screen(R.string.hive_device_management_title_b2).tap(R.id.hive_device_management_active_button)
        val list = screen(R.string.hive_device_management_title_c1)
        list.tap(R.id.hive_device_management_active_button)
        screen(R.string.hive_device_management_title_c10).tap(R.id.hive_device_management_active_button)
        screen(R.string.hive_device_management_title_c3).tap(R.id.hive_device_management_active_button)

        // the tablet removed meanwhile on another device: renaming and deleting it fail with the server's code
        TestGame.await { cb -> DeviceManagementNetwork.deviceDelete(account, tablet, cb) }
        val row = (0..1).map { list.row(it) }.first { it.title() == "Tablet" }
        row.findViewById<View>(R.id.hive_device_management_device_management_info_item_edit).tap()
        screen(R.string.hive_device_management_title_c5).apply {
            type(R.id.hive_device_management_button_input, "Old tablet")
            tap(R.id.hive_device_management_active_button)
        }
        screen(R.string.hive_device_management_title_c6, "[3003]").tap(R.id.hive_device_management_active_button)
        row.findViewById<View>(R.id.hive_device_management_device_management_info_item_delete).tap()
        screen(R.string.hive_device_management_title_c2).tap(R.id.hive_device_management_active_button)
        screen(R.string.hive_device_management_title_c4, "[3003]").tap(R.id.hive_device_management_active_button)
        list.tap(R.id.hive_device_management_button_close)
        assertEquals(ResultAPI.Code.AuthV4NotRegisteredDevice, until { answers.poll() }.code)
    }
}
