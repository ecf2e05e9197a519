/*
 * Builds and sends the data store requests. Each public call creates a Protocol for its request
 * type, fills the shared account-based post body through setBasePostBody, adds its own parameter,
 * and suspends on request(). resultApi then turns a response's success flag, HTTP status and
 * message code into a ResultAPI.
 */
package com.galvivo.datastore

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys.KEY_app_id
import com.prilerex.hivecore.HiveKeys.KEY_data
import com.prilerex.hivecore.HiveKeys.KEY_data_key
import com.prilerex.hivecore.HiveKeys.KEY_did
import com.prilerex.hivecore.HiveKeys.KEY_player_id
import com.prilerex.hivecore.HiveKeys.KEY_token
import com.prilerex.hivecore.HiveKeys.KEY_vid_type
import com.prilerex.hivecore.putCheck
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.datastore.DataStore
import com.prilerex.hiveprotocol.datastore.Get
import com.prilerex.hiveprotocol.datastore.GetDataKey
import com.prilerex.hiveprotocol.datastore.GetUserKey
import com.prilerex.hiveprotocol.datastore.Insert
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.ResultAPI.Companion.RESPONSE_FAIL
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject

internal object DataStoreNetwork {

    /**
     * The success flag is checked first. Otherwise a 200 status is sorted by msgCode; for example,
     * (200, 11) gives DataStoreNotExistKey. Any other status gives DataStoreResponseError, with
     * the status put before the message, as in "(500) msg".
     */
    fun resultApi(response: DataStore.DataStoreResponse): ResultAPI = with(response) { when {
        isSuccess -> ResultAPI()
        httpStatusCode == 200 -> when (msgCode) {
            0 -> ResultAPI() // 200, 0
            11 -> ResultAPI(RESPONSE_FAIL, Code.DataStoreNotExistKey, msg) // 200, 11
            12 -> ResultAPI(RESPONSE_FAIL, Code.DataStoreNotExistColumn, msg) // 200, 12
            else -> ResultAPI(RESPONSE_FAIL, Code.DataStoreResponseError, msg) // 200, -
        }
        else -> ResultAPI(RESPONSE_FAIL, Code.DataStoreResponseError, "($httpStatusCode) $msg") // no 200 response
    } }

    suspend fun get(key: String): Get = Protocol<Get>().run {
        setBasePostBody()
        setParam(KEY_data_key, key)
        request()
    }

    suspend fun getDataKey(key: String): GetDataKey = Protocol<GetDataKey>().run {
        setBasePostBody()
        setParam(KEY_data_key, key)
        request()
    }

    suspend fun getUserKey(): GetUserKey = Protocol<GetUserKey>().run {
        setBasePostBody()
        request()
    }

    /**
     * Each map entry becomes one field of a single JSON object, which is sent as the data
     * parameter.
     */
    suspend fun insert(data: Map<String, String>): Insert {
        val jsonObject = JSONObject().apply {
            data.forEach { (field, data) ->
                putCheck(field, data)
            }
        }
        return Protocol<Insert>().run {
            setBasePostBody()
            setParam(KEY_data, jsonObject)
            request()
        }
    }

    /**
     * Sets the public key from DataStoreImpl and adds the account identity. The player id falls
     * back to uid when vid is null, and the token falls back to uidSession when accessToken is
     * null.
     */
    private suspend fun <T : DataStore> Protocol<T>.setBasePostBody(): Protocol<T> {
        protocol.publicKey = DataStoreImpl.getPublicKey()
        HiveLifecycle.getAccount().let {
            setParam(KEY_player_id, it.vid ?: it.uid)
            setParam(KEY_vid_type, it.vidType)
            setParam(KEY_app_id, Configuration.appId)
            setParam(KEY_did, it.did)
            setParam(KEY_token, it.accessToken ?: it.uidSession)
        }

        return this
    }
}
