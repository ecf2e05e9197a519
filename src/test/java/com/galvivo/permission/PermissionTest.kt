/*
 * Checks the permission helpers under Robolectric: the permission-view data built from the
 * manifest's requested permissions that are not yet granted, that fetching that data in another
 * language keeps the activity's locale, and the runtime permission request that reports granted
 * and denied lists. Each test starts V1Game without initializing and then rewrites the shadow
 * package info through declare before asking, so the answers depend on that order. viewData and
 * the request test block in TestGame.await until the listener fires.
 */
package com.galvivo.permission

import android.Manifest.permission.CAMERA
import android.Manifest.permission.INTERNET
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.RECORD_AUDIO
import android.content.pm.PackageManager
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.PlatformHelper
import com.galvivo.ResultAPI
import com.galvivo.TestGame
import com.galvivo.auth.V1Game
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionTest {
    /**
     * A getter, not a stored value, so every use reads the application Robolectric set up for the
     * running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The game's manifest asks for these permissions. */
    private fun declare(vararg permissions: String) {
        // Replaces the whole requested list rather than adding to it, so the second declare in a
        // test drops what the first one set.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).requestedPermissions = arrayOf(*permissions)
    }

    /**
     * Turns the listener callback into a blocking call that returns the result together with the
     * data, which may be null.
     */
    private fun viewData() = TestGame.await<Pair<ResultAPI, Permission.PermissionViewData?>> { cb ->
        Permission.requestPermissionViewData(object : Permission.PermissionViewDataListener {
            override fun onPermissionViewData(result: ResultAPI, data: Permission.PermissionViewData?) = cb(result to data)
        })
    }

    @Test
    fun permissionViewDataDescribesTheDeniedPermissions() {
        V1Game.start(initialize = false)
        // With only INTERNET declared there is nothing to show the user, so the skip code and null
        // data are expected.
        declare(INTERNET)
        val (skip, none) = viewData()
        assertEquals(ResultAPI.Code.AuthV4SkipPermissionView, skip.code)
        assertNull(none)

        declare(INTERNET, CAMERA, READ_CONTACTS, RECORD_AUDIO)
        // Of the four declared permissions, RECORD_AUDIO is granted beforehand, so only camera and
        // contacts are expected among the listed permissions, and INTERNET is expected under the
        // Common category.
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        val (result, data) = viewData()
        assertTrue(result.isSuccess())
        assertEquals("Permissions used by the app", data!!.contents)
        // associate keeps one title per category, so this map check also fails if a category
        // appears with a different title.
        assertEquals(mapOf(Permission.PermissionCategory.Camera to "Camera", Permission.PermissionCategory.Contacts to "Contacts"),
            data.permissions.associate { it.permissionCategory to it.title })
        assertEquals(listOf(Permission.PermissionCategory.Common), data.commons.map { it.permissionCategory })
    }

    @Test
    fun permissionViewDataInAnotherLanguageLeavesTheGamesLocale() {
        V1Game.start(initialize = false)
        val game = HiveActivity.recentActivity
        val locale = game.resources.configuration.locales[0]
        // Fully qualified because two classes named Configuration are in play; this asks for the
        // German data.
        com.galvivo.Configuration.getPermissionViewData(com.prilerex.hivecore.Configuration.HIVELanguage.LanguageDE)
        assertEquals(locale, game.resources.configuration.locales[0])
    }

    @Test
    fun requestUserPermissionsAnswersWhatTheUserGranted() {
        V1Game.start(initialize = false)
        val game = HiveActivity.recentActivity
        val (result, granted, denied) = TestGame.await<Triple<ResultAPI, List<String>, List<String>>> { cb ->
            PlatformHelper.requestUserPermissions(listOf(CAMERA, RECORD_AUDIO), object : PlatformHelper.RequestUserPermissionsListener {
                override fun onRequestUserPermissions(result: ResultAPI, granted: List<String>, denied: List<String>) = cb(Triple(result, granted, denied))
            })
            // Read inside the await block, after the request is made and before any answer is
            // given; Robolectric records the last requestPermissions call here.
            val request = shadowOf(game).lastRequestedPermission
            assertEquals(listOf(CAMERA, RECORD_AUDIO), request.requestedPermissions.toList())
            // the user allows the camera and refuses the microphone
            shadowOf(app).grantPermissions(CAMERA)
            // The results follow the order of the request: camera granted, microphone denied,
            // which gives the expected split below.
            game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        }
        assertTrue(result.isSuccess())
        assertEquals(listOf(CAMERA), granted)
        assertEquals(listOf(RECORD_AUDIO), denied)
    }
}
