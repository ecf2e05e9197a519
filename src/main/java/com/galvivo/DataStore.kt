package com.galvivo

import com.galvivo.datastore.DataStoreImpl

/**
 * Thin facade: every call is forwarded to DataStoreImpl, and results arrive only through the given
 * listener.
 */
object DataStore {
    interface DataStoreSetListener {
        fun onDataStoreSet(result: ResultAPI)
    }

    /**
     * Key and value are nullable here; how null is handled is left entirely to DataStoreImpl.
     */
    fun set(key: String?, value: String?, listener: DataStoreSetListener) {
        DataStoreImpl.set(key, value, listener)
    }

    /**
     * Sets several key/value pairs in one call with a single completion listener.
     */
    fun set(data: Map<String, String>, listener: DataStoreSetListener) {
        DataStoreImpl.set(data, listener)
    }

    /**
     * HIVE Data Store get() completion listener
     */
    interface DataStoreGetListener {
        /**
         * called when the get() request is finished.
         * @param result the result(error/errorMessage) of the request
         * @param data requested data
         */
        fun onDataStoreGet(result: ResultAPI, data: String?)
    }

    /**
     * called when a value('key') of "Hive Data Store"(current user) get() request
     *
     * @param key the key name in user data(room) of "Hive Data Store"
     * @param listener get() completion listener that called when the "Hive Data Store" operation is finished.
     */
    fun get(key: String?, listener: DataStoreGetListener) {
        // The listener receives a nullable data string, so callers must handle a missing value.
        DataStoreImpl.get(key, listener)
    }

    /**
     * HIVE Data Store getMyData() completion listener
     */
    interface DataStoreMyDataListener {
        /**
         * called when the getMyData() request is finished.
         * @param result the result(error/errorMessage) of the request
         * @param myData requested data
         */
        fun onDataStoreMyData(result: ResultAPI, myData: Map<String, String>)
    }

    /**
     * called when all values of "Hive Data Store"(current user) getMyData() request
     * @param listener getMyData() completion listener that called when the "Hive Data Store" operation is finished.
     */
    fun getMyData(listener: DataStoreMyDataListener) {
        DataStoreImpl.getMyData(listener)
    }

    /**
     * HIVE Data Store getUsersData() completion listener
     */
    interface DataStoreUsersDataListener {
        /**
         * called when the getUsersData() request is finished.
         * @param result the result(error/errorMessage) of the request
         * @param usersData requested data
         */
        fun onDataStoreUsersData(result: ResultAPI, key: String?, usersData: Map<Long, String>)
    }

    /**
     * called when all values of "Hive Data Store"(current user) getUsersData() request
     * @param key the key name in user data(room) of "Hive Data Store"
     * @param listener getUsersData() completion listener that called when the "Hive Data Store" operation is finished.
     */
    fun getUsersData(key: String?, listener: DataStoreUsersDataListener) {
        // Results are keyed by Long; the key is echoed back to the listener alongside the map.
        DataStoreImpl.getUsersData(key, listener)
    }
}
