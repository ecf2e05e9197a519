package com.galvivo.push

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.TestGame
import com.galvivo.base.Property
import com.galvivo.push.adm.ADMMessageHandler
import com.galvivo.push.fcm.MessagingService
import com.google.firebase.messaging.RemoteMessage
import com.prilerex.hiveprotocol.TestServers
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /** Token registrations the back end had before this test's setup, which registers the token once more. */
    private var tokenCallsBeforeSetup = 0

    @Before
    fun setUp() {
        tokenCallsBeforeSetup = tokenCalls().size
        TestGame.start()
        listOf(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, PushKeys.IS_LOCAL_ENABLED_ON_RUNNING).forEach { Property.INSTANCE.removeValue(it) }
    }

    @After
    fun tearDown() {
        Push.unregisterAllLocalPushes()
        TestGame.eventually { alarms.isEmpty() }
    }

    private fun tokenCalls() = TestServers.backend.received("PushV4/push/2/tokens")

    private fun setRemotePush(notice: Boolean, night: Boolean) = TestGame.await<ResultAPI> { cb ->
        Push.setRemotePush(Push.RemotePush(notice, night), object : Push.RemotePushListener {
            override fun onPushToken(result: ResultAPI, remotePush: Push.RemotePush?) = cb(result)
        })
    }

    private fun getRemotePush() = TestGame.await<Push.RemotePush?> { cb ->
        Push.getRemotePush(object : Push.RemotePushListener {
            override fun onPushToken(result: ResultAPI, remotePush: Push.RemotePush?) = cb(remotePush)
        })
    }

    private fun setForegroundPush(remote: Boolean, local: Boolean) = TestGame.await<Push.PushSetting?> { cb ->
        Push.setForegroundPush(Push.PushSetting(remote, local), object : Push.PushSettingListener {
            override fun onPushSetting(result: ResultAPI, pushSetting: Push.PushSetting?) = cb(pushSetting)
        })
    }

    private fun fcmMessage(noticeID: String, msg: String) {
        val data = Bundle().apply { putString("noticeID", noticeID); putString("title", "T"); putString("msg", msg) }
        Robolectric.buildService(MessagingService::class.java).create().get().onMessageReceived(RemoteMessage(data))
    }

    private fun registerLocalPush(noticeID: Int, after: Long) = TestGame.await<ResultAPI> { cb ->
        Push.registerLocalPush(Push.LocalPush(noticeID, "Local", "local $noticeID", after), object : Push.LocalPushListener {
            override fun onRegisterLocalPush(result: ResultAPI, localPush: Push.LocalPush?) = cb(result)
        })
    }

    @Test
    fun remotePushConsentIsKeptAndRegisteredWithTheTokenAtTheBackEnd() {
        // setup's own registration, sent with the stored consent, lands first
        TestGame.eventually { !Property.INSTANCE.getValue(PushKeys.REGID_FCM).isNullOrBlank() && tokenCalls().size > tokenCallsBeforeSetup }
        for ((notice, night) in listOf(true to true, false to false)) {
            val before = tokenCalls().size
            assertTrue(setRemotePush(notice, night).isSuccess())
            TestGame.eventually { tokenCalls().size > before }
            val call = tokenCalls().last()
            assertEquals(Property.INSTANCE.getValue(PushKeys.REGID_FCM), call["token"])
            assertEquals(mapOf("notice" to if (notice) 1L else 0L, "night" to if (night) 1L else 0L), call["agreement"])
            val got = getRemotePush()!!
            assertEquals(notice to night, got.isAgreeNotice to got.isAgreeNight)
        }
    }

    @Test
    fun remoteMessagesShowANotificationUnlessForegroundPushIsOff() {
        val setting = setForegroundPush(remote = true, local = false)!!
        assertEquals(true to false, setting.isRemotePushEnabledWhileRunning to setting.isLocalPushEnabledWhileRunning)
        fcmMessage("5", "from fcm")
        TestGame.eventually { notifications.any { it.extras.getCharSequence("android.text").toString() == "from fcm" } }

        val admIntent = Intent("com.amazon.device.messaging.intent.RECEIVE").putExtra("noticeID", "6").putExtra("msg", "from adm")
        Robolectric.buildService(ADMMessageHandler::class.java, admIntent).create().startCommand(0, 1)
        TestGame.eventually { notifications.any { it.extras.getCharSequence("android.text").toString() == "from adm" } }

        setForegroundPush(remote = false, local = false)
        val got = TestGame.await<Push.PushSetting?> { cb ->
            Push.getForegroundPush(object : Push.PushSettingListener {
                override fun onPushSetting(result: ResultAPI, pushSetting: Push.PushSetting?) = cb(pushSetting)
            })
        }!!
        assertEquals(false to false, got.isRemotePushEnabledWhileRunning to got.isLocalPushEnabledWhileRunning)
        val shown = notifications.size
        fcmMessage("7", "hidden")
        assertEquals(shown, notifications.size)
    }

    @Test
    fun localPushIsDeliveredAtItsTimeUnlessUnregistered() {
        ShadowAlarmManager.setAutoSchedule(true)
        assertTrue(registerLocalPush(11, 60).isSuccess())
        registerLocalPush(12, 60)
        registerLocalPush(13, 60)
        TestGame.eventually { alarms.size == 3 }
        Push.unregisterLocalPush(12)
        TestGame.eventually { alarms.size == 2 }

        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS)
        assertEquals(2, alarms.size)
        assertTrue(notifications.isEmpty())
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        TestGame.eventually { notifications.size == 2 }
        val texts = notifications.map { it.extras.getCharSequence("android.text").toString() }.toSet()
        assertEquals(setOf("local 11", "local 13"), texts)

        registerLocalPush(14, 60)
        registerLocalPush(15, 60)
        TestGame.eventually { alarms.size == 2 }
        Push.unregisterAllLocalPushes()
        TestGame.eventually { alarms.isEmpty() }
    }

    @Test
    fun localPushUnregisteredRightAfterItsRegisterStaysOff() {
        val ignored = object : Push.LocalPushListener { override fun onRegisterLocalPush(result: ResultAPI, localPush: Push.LocalPush?) {} }
        for (id in 20 until 30) {
            Push.registerLocalPush(Push.LocalPush(id, "Local", "local $id", 60), ignored)
            Push.unregisterLocalPush(id)
        }
        registerLocalPush(11, 60)
        TestGame.eventually { alarms.any { shadowOf(it.operation).requestCode == 11 } }
        assertEquals(listOf(11), alarms.map { shadowOf(it.operation).requestCode })
    }

    @Test
    fun admWithAStoredRegistrationIdIsSetUpAndUnregistersAtDestroy() {
        com.amazon.device.messaging.ADM.setTestSupported(true)
        try {
            val stored = com.amazon.device.messaging.ADM(context)
            stored.startRegister()
            val adm = com.galvivo.push.adm.ADM(context, PushImpl.RemotePushType.ADM)
            adm.initialize(null, null)
            adm.onDestroy()
            assertEquals(null, stored.registrationId)
        } finally {
            com.amazon.device.messaging.ADM.setTestSupported(false)
        }
    }

    @Test
    fun aPushWhoseIconServerNeverAnswersIsNotHeldForever() {
        ServerSocket(0, 5, InetAddress.getLoopbackAddress()).use { silent ->
            val service = Robolectric.buildService(MessagingService::class.java).create().get()
            val data = Bundle().apply { putString("noticeID", "8"); putString("msg", "icon"); putString("icon", "http://127.0.0.1:${silent.localPort}/icon.png") }
            val push = thread(isDaemon = true) { service.onMessageReceived(RemoteMessage(data)) }
            push.join(25_000)
            val waiting = push.isAlive
            silent.close()
            push.join(10_000)
            assertFalse("still waiting for the icon after 25 s", waiting)
        }
    }
}
