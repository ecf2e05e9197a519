package com.galvivo.datastore

import com.galvivo.AuthV4
import com.galvivo.DataStore
import com.galvivo.ResultAPI
import com.galvivo.TestGame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataStoreTest {

    /**
     * The sign-out result is returned, but the callers here ignore it: signing out with no session
     * is fine for them.
     */
    private fun signOut() = TestGame.await<ResultAPI> { cb ->
        AuthV4.signOut(object : AuthV4.AuthV4SignOutListener { override fun onAuthV4SignOut(result: ResultAPI) = cb(result) })
    }

    /** The game started, signed in as a guest; gives the player id. */
    private fun guest(): Long {
        TestGame.start()
        // Drops any session restored at start, so the guest sign-in below begins from no session.
        signOut()
        // A failed sign-in gives a null PlayerInfo, and the !! fails the test here rather than at
        // a later assertion.
        return TestGame.await<AuthV4.PlayerInfo?> { cb ->
            AuthV4.signIn(AuthV4.ProviderType.GUEST, object : AuthV4.AuthV4SignInListener {
                override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = cb(playerInfo)
            })
        }!!.playerId
    }

    private fun set(data: Map<String, String>) = TestGame.await<ResultAPI> { cb ->
        DataStore.set(data, object : DataStore.DataStoreSetListener { override fun onDataStoreSet(result: ResultAPI) = cb(result) })
    }

    /**
     * Returns the result with the data, so tests can check error codes as well as values.
     */
    private fun get(key: String?) = TestGame.await<Pair<ResultAPI, String?>> { cb ->
        DataStore.get(key, object : DataStore.DataStoreGetListener { override fun onDataStoreGet(result: ResultAPI, data: String?) = cb(result to data) })
    }

    @Test
    fun setGetMyDataAndUsersData() {
        val playerId = guest()
        // Uses the single key/value overload; the map overload is used on the next write.
        val one = TestGame.await<ResultAPI> { cb ->
            DataStore.set("level", "12", object : DataStore.DataStoreSetListener { override fun onDataStoreSet(result: ResultAPI) = cb(result) })
        }
        assertTrue(one.toString(), one.isSuccess())
        assertTrue(set(mapOf("coins" to "300", "rank" to "gold")).isSuccess())

        assertEquals("12", get("level").second)
        val mine = TestGame.await<Map<String, String>> { cb ->
            DataStore.getMyData(object : DataStore.DataStoreMyDataListener {
                override fun onDataStoreMyData(result: ResultAPI, myData: Map<String, String>) = cb(myData)
            })
        }
        // Only the keys this test wrote are compared, so other keys stored for the player cannot
        // fail it.
        assertEquals(mapOf("level" to "12", "coins" to "300", "rank" to "gold"), mine.filterKeys { it in setOf("level", "coins", "rank") })
        val users = TestGame.await<Map<Long, String>> { cb ->
            DataStore.getUsersData("rank", object : DataStore.DataStoreUsersDataListener {
                override fun onDataStoreUsersData(result: ResultAPI, key: String?, usersData: Map<Long, String>) = cb(usersData)
            })
        }
        // Users' data is keyed by player id, so the id from the guest sign-in finds this player's
        // own value.
        assertEquals("gold", users[playerId])
    }

    @Test
    fun blankOrUnknownKeysAndASignedOutPlayer() {
        guest()
        // A key of only whitespace is refused as an invalid parameter.
        assertEquals(ResultAPI.Code.DataStoreInvalidParam, get(" ").first.code)
        val (unknown, data) = get("never-set")
        assertEquals(ResultAPI.Code.DataStoreNotExistKey, unknown.code)
        // A missing key still hands back an empty string, not null.
        assertEquals("", data)

        signOut()
        // After sign-out, both writes and reads are refused with the need-sign-in code.
        assertEquals(ResultAPI.Code.DataStoreNeedSignIn, set(mapOf("level" to "13")).code)
        assertEquals(ResultAPI.Code.DataStoreNeedSignIn, get("level").first.code)
    }
}
