/*
 * Keeps a string-to-string map in memory and persists it to filesDir/hive/<fileName> as a
 * Java-serialized map encrypted with AES256. Construction loads the file once. get, set and remove
 * touch only memory, and changes reach disk only when write() re-encrypts the whole map. The key
 * is derived again on every use, so reading a file back needs the same Android ID (or sId) that
 * was used when writing it. Any failure while loading is logged and leaves the map empty.
 */
package com.prilerex.hivecore

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class Property(val fileName: String) {

    /**
     * This must stay above the init block. Initializers run in text order, and init reaches sId
     * through cryptoKey.
     */
    private val sId = "PROPERTY_KEY_SEED_PLACEHOLDER"
    private val parentFile = File(HiveCoreInitProvider.initContext.filesDir.path + "/hive")
    private val file = File(parentFile, fileName)
    private var map: MutableMap<String, String> = mutableMapOf()

    init {
        try {
            if (!parentFile.exists()) {
                parentFile.mkdirs()
            }

            if (!FileStorage.isExistFile(file)) {
                file.createNewFile()
                // A newly created file has nothing to read, so the throw skips straight to the
                // catch with an empty map.
                throw FileNotFoundException("[$fileName] Property File not Found.")
            }

            val encrypted = FileStorage.read(file)
            encrypted?.let {
                Crypto.decrypt(Crypto.CryptoType.AES256, cryptoKey, encrypted)?.let { decrypted ->
                    ObjectInputStream(decrypted.inputStream()).use {
                        it.readObject()?.let { deserialize ->
                            if (deserialize is MutableMap<*, *>) {
                                @Suppress("UNCHECKED_CAST")
                                map = deserialize as MutableMap<String, String>
                                Logger.coreLog("[$fileName] Property init success : ${map.size} entries")
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.coreLog("[$fileName] Property init failed. $e", Logger.LogType.Warning)
        }
    }

    // First 32 hex characters of the SHA-256 of the Android ID (or the fixed id on cloud builds)
    private val cryptoKey: ByteArray?
        get() {
            val androidId = if (Product.isFacebookCloudBuild()) {
                sId
            } else {
                Platform.androidId ?: sId
            }

            // The 32 hex characters become 32 ASCII bytes, the 256-bit key length that AES256
            // needs. A null Android ID falls back to sId.
            val key = Crypto.sha256(androidId.toByteArray())?.let {
                StringUtil.toHexString(it).substring(0, 32).toByteArray()
            }

            return key
        }

    @Synchronized
    operator fun get(key: String): String? {
        val getValue = map[key]
        Logger.coreLog("[$fileName] Property.get : $key", Logger.LogType.Debug)
        return getValue
    }

    @Synchronized
    fun get(key: String, def: String): String {
        // This calls the synchronized get above. The monitor is reentrant, so the call does not
        // block itself.
        val value = get(key) ?: def
        Logger.coreLog("[$fileName] Property.get(def) : $key", Logger.LogType.Debug)
        return value
    }

    @Synchronized
    fun keys(): Set<String> {
        // Returns the map's own key view, so it reflects later set and remove calls.
        return map.keys
    }

    @Synchronized
    operator fun set(key: String, value: String) {
        map[key] = value
        Logger.coreLog("[$fileName] Property.set : $key", Logger.LogType.Debug)
    }

    @Synchronized
    fun remove(key: String) {
        map.remove(key)
        Logger.coreLog("[$fileName] Property.remove : $key", Logger.LogType.Error)
    }

    @Synchronized
    fun write(): Boolean {
        try {
            val key = cryptoKey

            ByteArrayOutputStream().use { baos ->
                ObjectOutputStream(baos).use { it.writeObject(map) }
                val encrypt = Crypto.encrypt(Crypto.CryptoType.AES256, key, baos.toByteArray())

                encrypt?.let {
                    val isWrite = FileStorage.write(file, it)
                    if (!isWrite) {
                        Logger.coreLog("[$fileName] Property.write = $isWrite", Logger.LogType.Error)
                    }
                    return isWrite
                }
            }

            // This is reached when encryption returned null.
            Logger.coreLog("[$fileName] Property.write failed.", Logger.LogType.Error)
            return false
        } catch (e: Exception) {
            Logger.coreLog("[$fileName] Property.write Exception. $e", Logger.LogType.Error)
        }

        return false
    }

    @Synchronized
    fun delete(): Boolean {
        // The in-memory map is cleared even if the file deletion fails.
        map.clear()

        val result = FileStorage.delete(file)
        Logger.coreLog("[$fileName] Property.delete = $result", Logger.LogType.Error)
        return result
    }
}
