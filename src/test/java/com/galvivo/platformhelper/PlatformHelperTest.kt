package com.galvivo.platformhelper

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.galvivo.HiveActivity
import com.galvivo.PlatformHelper
import com.galvivo.ResultAPI
import com.galvivo.TestGame
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlatformHelperTest {

    @Test
    fun shareOpensTheSendChooserAndAnswersWhenTheUserComesBack() {
        val activity = TestGame.start().first.get()
        var shared: Boolean? = null
        val share = PlatformShare().apply { shareType = PlatformShare.SHARE_TEXT; setSubject("Score"); setText("I cleared stage 3") }
        PlatformHelper.share(share, object : PlatformHelper.PlatformHelperListener {
            override fun onShare(isSuccess: Boolean?) { shared = isSuccess }
        })
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
        @Suppress("DEPRECATION")
        val send = started.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "I cleared stage 3", send.action to send.getStringExtra(Intent.EXTRA_TEXT))
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertEquals(true, shared)
    }

    @Test
    fun permissionRequestAnswersWhatTheUserGrantedAndDenied() {
        val activity = TestGame.start().first.get()
        var answer: Triple<ResultAPI, List<String>, List<String>>? = null
        PlatformHelper.requestUserPermissions(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            object : PlatformHelper.RequestUserPermissionsListener {
                override fun onRequestUserPermissions(result: ResultAPI, granted: List<String>, denied: List<String>) {
                    answer = Triple(result, granted, denied)
                }
            })
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertEquals(true, answer!!.first.isSuccess())
        assertEquals(listOf(Manifest.permission.CAMERA) to listOf(Manifest.permission.RECORD_AUDIO), answer!!.second to answer!!.third)
    }

    @Test
    fun permissionRequestBeforeAnyActivityAnswersAFailure() {
        TestGame.startProcess()
        val recent = HiveActivity::class.java.getDeclaredField("recentActivity").apply { isAccessible = true }
        val before = recent.get(null)
        recent.set(null, null)
        var answer: ResultAPI? = null
        try {
            PlatformHelper.requestUserPermissions(listOf(Manifest.permission.CAMERA), object : PlatformHelper.RequestUserPermissionsListener {
                override fun onRequestUserPermissions(result: ResultAPI, granted: List<String>, denied: List<String>) { answer = result }
            })
        } finally {
            recent.set(null, before)
        }
        assertEquals(false, answer?.isSuccess())
    }
}
