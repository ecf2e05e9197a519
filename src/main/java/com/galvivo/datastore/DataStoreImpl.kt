/*
 * Offers a key-value data store whose calls are checked, run on a shared IO coroutine scope and
 * answered through listeners. Each coroutine first runs checkParams, then calls DataStoreNetwork
 * only on success, and turns the response into a ResultAPI with DataStoreNetwork.resultApi.
 * Listener callbacks from coroutines are switched to the main dispatcher. Two configuration
 * metadata lookups, the enable flag and the public key, are callback APIs that are bridged into
 * suspend functions so checkParams can await them one after the other.
 */
package com.galvivo.datastore

import com.prilerex.hiveprotocol.datastore.DataStore.DataStoreResponse
import com.galvivo.Configuration
import com.galvivo.DataStore
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.standalone.HiveLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object DataStoreImpl {
    /**
     * The SupervisorJob keeps one failing launch from cancelling the scope, so later calls can
     * still start coroutines.
     */
    private val ioDispatcher = Dispatchers.IO + SupervisorJob()
    private val scope = CoroutineScope(ioDispatcher)

    /**
     * A blank or null key is reported at once on the caller's thread, not on Main. A null value is
     * sent as an empty string, so set("score", null) inserts {"score": ""}.
     */
    fun set(key: String?, value: String?, listener: DataStore.DataStoreSetListener) {
        LoggerImpl.i("[DataStore] set(key)")
        if (key.isNullOrBlank()) {
            ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.DataStoreInvalidParam, "key is empty.").apply {
                listener.onDataStoreSet(this)
                LoggerImpl.d(this.toString())
            }
            return
        }
        set(mapOf(key to (value ?: "")), listener)
    }

    /**
     * The map goes to DataStoreNetwork.insert as given, after checkParams passes.
     */
    fun set(data: Map<String, String>, listener: DataStore.DataStoreSetListener) {
        LoggerImpl.i("[DataStore] set(data)")
        scope.launch {
            var resultApi = checkParams("set(data)")

            if (resultApi.isSuccess()) {
                val datastore = DataStoreNetwork.insert(data)
                resultApi = DataStoreNetwork.resultApi(datastore.response as DataStoreResponse)
            }

            // Callbacks are delivered on the main dispatcher whether the call failed in
            // checkParams or over the network.
            withContext(Dispatchers.Main) {
                listener.onDataStoreSet(resultApi)
                LoggerImpl.d(resultApi.toString())
            }
        }
    }

    fun get(key: String?, listener: DataStore.DataStoreGetListener) {
        LoggerImpl.i("[DataStore] get")
        scope.launch {
            // checkParams runs even for a blank key. The key check below then replaces its result,
            // so an unset SDK with key "" reports INVALID_PARAM.
            var resultApi = checkParams("get")
            var output = ""
            if (key.isNullOrBlank()) {
                resultApi = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.DataStoreInvalidParam, "key is empty.")
            }
            // The null test is needed only for the smart cast to String, because a blank key has
            // already failed.
            if (key != null && resultApi.isSuccess()) {
                val datastore = DataStoreNetwork.get(key)
                resultApi = DataStoreNetwork.resultApi(datastore.response as DataStoreResponse)
                if (resultApi.isSuccess()) {
                    (datastore.response.data)?.let {
                        // The output stays "" when the response has no data or reading the key
                        // throws.
                        output = runCatching {
                            it.optString(key)
                        }.getOrNull() ?: ""
                    }
                }
            }

            withContext(Dispatchers.Main) {
                listener.onDataStoreGet(resultApi, output)
                LoggerImpl.d(resultApi.toString())
            }
        }
    }

    fun getMyData(listener: DataStore.DataStoreMyDataListener) {
        LoggerImpl.i("[DataStore] getMyData")
        scope.launch {
            var resultApi = checkParams("getMyData")
            val result = mutableMapOf<String, String>()

            if (resultApi.isSuccess()) {
                val datastore = DataStoreNetwork.getUserKey()
                resultApi = DataStoreNetwork.resultApi(datastore.response as DataStoreResponse)
                if (resultApi.isSuccess()) {
                    datastore.response.data?.let {
                        // Each key is copied on its own, so a key that throws is skipped and the
                        // rest still land in the map.
                        for (key in it.keys()) {
                            runCatching {
                                result[key] = it.optString(key) ?: ""
                            }
                        }
                    }
                }
            }

            withContext(Dispatchers.Main) {
                listener.onDataStoreMyData(resultApi, result)
                LoggerImpl.d(resultApi.toString())
            }
        }
    }

    fun getUsersData(key: String?, listener: DataStore.DataStoreUsersDataListener) {
        LoggerImpl.i("[DataStore] getUsersData")
        scope.launch {
            var resultApi = checkParams("getUsersData")
            val result = mutableMapOf<Long, String>()
            if (key.isNullOrBlank()) {
                resultApi = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.DataStoreInvalidParam, "key is empty.")
            }
            if (key != null && resultApi.isSuccess()) {
                val datastore = DataStoreNetwork.getDataKey(key)
                resultApi = DataStoreNetwork.resultApi(datastore.response as DataStoreResponse)
                if (resultApi.isSuccess()) {
                    datastore.response.data?.let {
                        for (k in it.keys()) {
                            runCatching {
                                // Keys must parse as Long. A key that fails to parse throws, and
                                // runCatching drops that entry, so keys "1001" and "abc" yield
                                // only 1001.
                                result[k.toLong()] = it.optString(k) ?: ""
                            }
                        }
                    }
                }
            }

            withContext(Dispatchers.Main) {
                // The key is handed back as received and may be null or blank.
                listener.onDataStoreUsersData(resultApi, key, result)
                LoggerImpl.d(resultApi.toString())
            }
        }
    }
    
    /**
     * Resumes with the "data_store_key" metadata string whatever the ResultAPI says. The isActive
     * check skips resuming a continuation that was already cancelled.
     */
    internal suspend fun getPublicKey(): String = suspendCancellableCoroutine { continuation ->
        ConfigurationImpl.getMetaData("data_store_key", false, object : Configuration.GetMetaDataListener {
            override fun onGetMetaData(result: ResultAPI, data: String) {
                if (continuation.isActive) {
                    continuation.resume(data) { }
                }
            }
        })
    }

    private suspend fun isDataStoreEnable(): Boolean = suspendCancellableCoroutine { continuation ->
        ConfigurationImpl.getMetaData("data_store", false, object : Configuration.GetMetaDataListener {
            override fun onGetMetaData(result: ResultAPI, data: String) {
                // Only the exact strings "1", "true" and "TRUE" enable the store, so "True" or
                // "yes" counts as disabled.
                val value = when (data) {
                    "1", "true", "TRUE" -> true
                    else -> false
                }
                if (continuation.isActive) {
                    continuation.resume(value) { }
                }
            }
        })
    }

    /**
     * Checks run in a fixed order and the first failure is returned: SDK setup, then a signed-in
     * account with a vid or uid, then the remote enable flag, then a non-blank public key. The two
     * metadata lookups suspend, so callers must run this inside a coroutine, as each public API
     * does.
     */
    internal suspend fun checkParams(apiName: String): ResultAPI {
        LoggerImpl.i("[DataStore] checkParams: $apiName")

        if (!HiveLifecycle.isSdkSetup()) {
            return ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.DataStoreNotInitialized)
        }

        val account = HiveLifecycle.getAccount()
        if (account.vid.isNullOrBlank() && account.uid.isNullOrBlank()) {
            return ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.DataStoreNeedSignIn)
        }

        if (!isDataStoreEnable()) {
            return ResultAPI(ResultAPI.DEVELOPER_ERROR, ResultAPI.Code.DataStoreDisabled)
        }

        val publicKey = getPublicKey()
        if (publicKey.isBlank()) {
            return ResultAPI(ResultAPI.DEVELOPER_ERROR, ResultAPI.Code.DataStoreNotExistPublicKey)
        }

        return ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success)
    }
}
