package com.galvivo.plugin

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.TestGame
import com.galvivo.example.ExampleActivity
import com.prilerex.hiveprotocol.TestServers
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** The plugin bridges as an engine calls them: a method per command, answers returned or handed to its ICallEngine. */
@RunWith(RobolectricTestRunner::class)
class PluginTest {
    /**
     * Set in start() before each test.
     */
    private lateinit var game: ActivityController<ExampleActivity>
    /** What the SDK handed the engine: "className" to the answer. */
    private val engine = LinkedBlockingQueue<Pair<String, JSONObject>>()
    /**
     * Each answer is parsed as it arrives, so a non-JSON answer throws in whoever calls the
     * callback.
     */
    private val callEngine = ICallEngine { className, response -> engine.add(className to JSONObject(response)) }

    @Before
    fun start() {
        game = TestGame.start().first
    }

    @After
    fun end() {
        // Signing out after every test means each test begins with no signed-in player, whichever
        // one signed in.
        TestGame.await<ResultAPI> { cb -> AuthV4.signOut(object : AuthV4.AuthV4SignOutListener { override fun onAuthV4SignOut(result: ResultAPI) = cb(result) }) }
        game.pause().stop().destroy()
    }

    /** The next answer handed to the engine (10 s at most). */
    private fun answer(): Pair<String, JSONObject> {
        // 100 tries of 100 ms make the 10 s; the main looper is idled on each try so answers
        // posted to it are delivered.
        repeat(100) { ShadowLooper.idleMainLooper(); engine.poll()?.let { return it }; Thread.sleep(100) }
        throw AssertionError("no answer for the engine")
    }

    @Test
    fun configurationCommands() {
        val config = Configuration(callEngine)
        // The "callback" value is echoed back, and the answer sits under the command's name.
        val snapshot = JSONObject(config.getConfiguration("HiveConfig", JSONObject().put("callback", "c1")))
        assertEquals("c1", snapshot.getString("callback"))
        assertEquals("com.prirotor.mlbpilive.android.google.global.normal", snapshot.getJSONObject("getConfiguration").getString("appId"))
        // The server id is kept, changed, checked and then restored, so later tests see the
        // original.
        val serverId = JSONObject(config.getServerId("HiveConfig", JSONObject())).getString("getServerId")
        config.setServerId("HiveConfig", JSONObject().put("setServerId", "kr-bridge"))
        assertEquals("kr-bridge", JSONObject(config.getServerId("HiveConfig", JSONObject())).getString("getServerId"))
        config.setServerId("HiveConfig", JSONObject().put("setServerId", serverId))
        config.setZone("HiveConfig", JSONObject().put("setZone", "dev"))
        // The zone is set as "dev" and read back upper case, as "DEV".
        assertEquals("DEV", JSONObject(config.getZone("HiveConfig", JSONObject())).getString("getZone"))
        // The zone is left at sandbox for the tests that follow.
        config.setZone("HiveConfig", JSONObject().put("setZone", "sandbox"))
        assertEquals("{\"updateGameLanguage\":\"ko\"}", config.updateGameLanguage("HiveConfig", JSONObject().put("updateGameLanguage", "ko")))
        // The language is set back to "en" after the check.
        config.updateGameLanguage("HiveConfig", JSONObject().put("updateGameLanguage", "en"))
        // meta data answers later, through the engine
        TestServers.backend.setMetaData("event_flag", "on")
        // getMetaData returns an empty string at once; forceReload makes it ask the back-end
        // again, and the value comes later through the engine.
        assertEquals("", config.getMetaData("HiveConfig", JSONObject().put("key", "event_flag").put("forceReload", true)))
        val (className, meta) = answer()
        assertEquals("HiveConfig", className)
        assertEquals("on", meta.getString("value"))
        // Code 0 is success.
        assertEquals(0, meta.getJSONObject("resultAPI").getInt("code"))
    }

    @Test
    fun dataStoreCommands() {
        val signIn = TestGame.await<ResultAPI> { cb -> AuthV4.signIn(AuthV4.ProviderType.GUEST, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = cb(result) }) }
        assertTrue(signIn.toString(), signIn.isSuccess())
        val store = DataStore(callEngine)
        // Each data store command returns "" and answers through the engine, so every call is
        // followed by answer().
        assertEquals("", store.executeNative("set", "HiveDataStore", JSONObject().put("key", "level").put("value", "12")))
        assertEquals(0, answer().second.getJSONObject("resultAPI").getInt("code"))
        // "data" holds a JSON object as a string and sets all its keys at once; the number 5 comes
        // back as the string "5".
        store.executeNative("set", "HiveDataStore", JSONObject().put("data", JSONObject().put("gold", 5).toString()))
        assertEquals(0, answer().second.getJSONObject("resultAPI").getInt("code"))
        store.executeNative("get", "HiveDataStore", JSONObject().put("key", "level"))
        assertEquals("12", answer().second.getString("data"))
        store.executeNative("getMyData", "HiveDataStore", JSONObject())
        assertEquals(JSONObject().put("level", "12").put("gold", "5").toString(), JSONObject(answer().second.getString("myData")).toString())
        // an unknown command is dropped; bad "data" is sent as an empty set and still answered
        store.executeNative("unknown", "HiveDataStore", JSONObject())
        store.executeNative("set", "HiveDataStore", JSONObject().put("data", "{bad"))
        val (_, bad) = answer()
        assertEquals("{bad", bad.getString("data"))
        // Nothing is left over: each answered command gave exactly one answer.
        assertTrue(engine.isEmpty())
    }
}
