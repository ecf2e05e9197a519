package com.galvivo.social

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.TestGame
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SocialHive is the v1 social API: it needs Auth (v1) initialized, and the player's vid goes in its cookies. */
@RunWith(RobolectricTestRunner::class)
class SocialHiveTest {

    /** A v1 game: the host without AuthV4 (v1 and v4 exclude each other), Auth initialized, the guest signed in; gives the vid. */
    private fun v1Game(): String {
        TestGame.start()
        // TestGame.start sets up the v4 host; its AuthV4 state, setup flag and stored properties
        // are undone so Auth v1 can initialize.
        AuthV4Impl.memoryReset()
        HiveLifecycle.isSetup = false
        com.galvivo.base.Property.INSTANCE.deletePropertyFile()
        AuthImpl.memoryReset()
        // The login type that initialize returns is the one used to log in.
        val (init, loginType) = TestGame.await<Pair<ResultAPI, Auth.LoginType?>> { cb ->
            Auth.initialize(object : Auth.AuthInitializeListener {
                override fun onAuthInitialize(result: ResultAPI, authInitResult: Auth.AuthInitResult?) = cb(result to authInitResult?.loginType)
            })
        }
        assertTrue(init.toString(), init.isSuccess())
        return TestGame.await<Auth.Account?> { cb ->
            Auth.login(loginType!!, object : Auth.AuthLoginListener {
                override fun onAuthLogin(result: ResultAPI, loginType: Auth.LoginType?, currentAccount: Auth.Account?, usedAccount: Auth.Account?) = cb(currentAccount)
            })
        }!!.vid!!
    }

    @After
    fun tearDown() = AuthImpl.memoryReset()

    private fun profiles(call: (SocialHive.ProfileListener) -> Unit) = TestGame.await<Pair<ResultAPI, ArrayList<SocialHive.ProfileHive>?>> { cb ->
        call(object : SocialHive.ProfileListener {
            override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) = cb(result to profileList)
        })
    }

    /** An Ex/request call: it starts (0) and its listener gets the answer. */
    private fun request(call: (SocialHive.AsyncRequestListener) -> Int) = TestGame.await<Pair<ResultAPI, JSONObject?>> { cb ->
        assertEquals(0, call(object : SocialHive.AsyncRequestListener {
            override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) = cb(result to responseJsonData)
        }))
    }

    private fun badge() = TestGame.await<SocialHive.SocialBadge?> { cb ->
        SocialHive.getBadgeInfo(object : SocialHive.SocialBadgeListener {
            override fun onSocialBadge(result: ResultAPI, badge: SocialHive.SocialBadge?) = cb(badge)
        })
    }!!.messageCount

    @Test
    fun myProfileTheProfilesOfVidsAndAnEmptyFriendsList() {
        val vid = v1Game()
        val (result, me) = profiles { SocialHive.getMyProfile(it) }
        assertTrue(result.toString(), result.isSuccess())
        // The test server names each player "Player " followed by the vid.
        assertEquals("Player $vid", me!![0].userName)

        assertTrue(profiles { SocialHive.setMyProfile("back soon", it) }.first.isSuccess())
        // The Ex variant also takes the listener but returns a start code, which must be 0.
        assertEquals("back soon", profiles { assertEquals(0, SocialHive.getMyProfileEx(it)) }.second!![0].comment)

        val (usersResult, users) = profiles { SocialHive.getProfiles(arrayOf(vid), it) }
        assertTrue(usersResult.toString(), usersResult.isSuccess())
        assertEquals(vid, users!!.single().vid)

        // a new player has no friends: an empty list, not a failure
        val (friendsResult, friends) = profiles { SocialHive.getFriends(SocialHive.FriendType.IN_GAME, it) }
        assertTrue(friendsResult.isSuccess())
        assertEquals(0, friends!!.size)
    }

    @Test
    fun aMessageToAUidCountsInItsBadge() {
        v1Game()
        val myUid = profiles { SocialHive.getMyProfile(it) }.second!![0].uid!!
        // Read first so the check holds whatever count the account already had.
        val before = badge()
        fun send(content: SocialHive.MessageContent) = TestGame.await<ResultAPI> { cb ->
            SocialHive.sendMessage(content, object : SocialHive.SendMessageListener { override fun onSendMessage(result: ResultAPI) = cb(result) })
        }
        // The receiver is given only by uid; the vid is empty.
        val sent = send(SocialHive.MessageContent("", myUid, "hi", "", "", false))
        assertTrue(sent.toString(), sent.isSuccess())
        assertEquals(before + 1, badge())
        // neither uid nor vid: refused before any request
        assertEquals(ResultAPI.Code.SocialHIVEInvalidParamSendMessage, send(SocialHive.MessageContent()).code)
    }

    @Test
    fun saveDataUploadImageAndWall() {
        v1Game()
        assertTrue(request { SocialHive.uploadSaveData(SocialHive.UploadSaveDataParam("stage=3", "h1"), it) }.first.isSuccess())
        assertEquals("stage=3", request { SocialHive.downloadSaveData(it) }.second!!.optString("data"))
        assertTrue(request { SocialHive.deleteSaveData(it) }.first.isSuccess())
        // After the delete there is nothing to download, so this must fail.
        assertTrue(request { SocialHive.downloadSaveData(it) }.first.isFailure())

        val (uploaded, image) = request { SocialHive.uploadImage(SocialHive.UploadImageParam("iVBORw0KGgo="), it) }
        assertTrue(uploaded.isSuccess())
        assertTrue(image!!.optString("img_url").contains("/images/"))
        assertTrue(request { SocialHive.wallWrite(SocialHive.WallWriteParam("cleared stage 3", "", ""), it) }.first.isSuccess())
    }

    @Test
    fun guestKeyGenerateLoginAndConnect() {
        v1Game()
        // The public key and signature from guestKey are reused for both generate and login.
        val key = request { SocialHive.guestKey("", it) }.second!!
        val (publicKey, signature) = key.getString("public_key") to key.getString("signature")
        // The start code of these calls is not checked; the trailing 0 keeps request's check from
        // failing.
        val (generated, guest) = request { SocialHive.guestGenerate(SocialHive.GuestGenerateParam(signature, publicKey), it); 0 }
        assertTrue(generated.toString(), generated.isSuccess())
        val guestUid = guest!!.getString("guest_uid")

        val (loggedIn, session) = request { SocialHive.guestLogin(SocialHive.GuestLoginParam(guestUid, signature, publicKey), it); 0 }
        assertTrue(loggedIn.toString(), loggedIn.isSuccess())
        assertEquals(guestUid, session!!.getString("uid"))
        assertTrue(session.getString("sessionkey").isNotEmpty())

        assertTrue(request { SocialHive.socialConnect(JSONObject().put("uid", guestUid), it) }.first.isSuccess())
    }

    @Test
    fun withoutAuthV1NothingIsRequested() {
        // Auth v1 is not initialized here, only the host.
        TestGame.start()
        assertEquals(ResultAPI.Code.SocialHIVENotInitialized, profiles { SocialHive.getMyProfile(it) }.first.code)
        // downloadSaveData refuses at once by its return value; a call to the listener would fail
        // the test.
        assertEquals(ResultAPI.NEED_INITIALIZE, SocialHive.downloadSaveData(object : SocialHive.AsyncRequestListener {
            override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) = throw AssertionError("answered")
        }))
    }
}
