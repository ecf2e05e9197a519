package com.prilerex.hiveprotocol

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hiveprotocol.datastore.DataStore
import com.prilerex.hiveprotocol.datastore.Get
import com.prilerex.hiveprotocol.datastore.Insert
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProtocolTest {

    /**
     * Mirror settings are static, so they are cleared to keep later tests free of a mirror.
     */
    @After
    fun tearDown() {
        Configuration.mirrorUrl = null
        Configuration.isMirrorUrlDirect = false
    }

    @Test
    fun requestGoesThroughNetworkAndItsAnswerIsParsed() {
        val backend = TestServers.use()
        // Every request here carries the server's public key and the same player, device and
        // token.
        fun <T : DataStore> Protocol<T>.signed() = apply {
            protocol.publicKey = backend.publicKey()
            setParam(HiveKeys.KEY_player_id, 7L).setParam(HiveKeys.KEY_did, "d1").setParam(HiveKeys.KEY_token, "t1")
        }
        val insert = Protocol<Insert>().signed().setParam(HiveKeys.KEY_data, JSONObject().put("level", "12")).request()
        assertTrue(insert.response.isSuccess)

        // Get must read back what Insert stored, so both requests reach the same server.
        val get = Protocol<Get>().signed().setParam(HiveKeys.KEY_data_key, "level").request()
        assertTrue(get.response.isSuccess)
        assertEquals("12", get.response.data!!.optString("level"))
    }

    @Test
    fun serverAddressFollowsTheZoneAndFallsBackToABarePath() {
        val backend = TestServers.use()
        // DEV picks the dev setting, which TestServers.use pointed at the backend.
        Configuration.zone = Configuration.ZoneType.DEV
        assertEquals(backend.serverUrl("DataStore") + "/users/insert", UrlManager.DataStore.insert)
        // an empty setting gives the bare path, with no host
        DataStoreHexUrl.dev = ""
        assertEquals("/users/insert", UrlManager.DataStore.insert)
    }

    @Test
    fun mirrorLookupMatchesHostAndPathExactly() {
        TestServers.startProvider()
        UrlManager.setMirrorUrl(JSONObject().put("a.example/api/x", "b.example/api/x"))
        // A shorter path does not match, and a miss leaves isMirrorUrlDirect false.
        assertNull(UrlManager.getMirrorUrl("https://a.example/api"))
        assertFalse(Configuration.isMirrorUrlDirect)
        assertEquals("https://b.example/api/x", UrlManager.getMirrorUrl("https://a.example/api/x"))
        assertTrue(Configuration.isMirrorUrlDirect)
        // Mirror settings that are not valid JSON give null, not an exception.
        Configuration.mirrorUrl = "{not json"
        assertNull(UrlManager.getMirrorUrl("https://a.example/api/x"))
    }
}
