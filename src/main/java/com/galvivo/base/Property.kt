/*
 * Wraps a hivecore property store so that it follows the current Configuration zone. Every get,
 * set, remove, write and delete first reloads the store if it was never loaded or the zone has
 * changed. When isPrefixFileName is true, the file name gets the zone value as a prefix. On load,
 * any legacy encrypted file is decrypted and merged into the store, then deleted once the merge is
 * written. Reads of the root DID key from the SDK file after setup are redirected to the V4 DID
 * key.
 */
package com.galvivo.base

import android.app.Activity
import android.content.Context
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.PropertyManager
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Resource
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Properties

/**
 * Manage properties.
 *
 * When isPrefixFileName is set, the current zone is prepended to the file name.
 */
class Property {
    enum class PropertySaveOption {
        NotSave,
        SaveEmptyString
    }

    /**
     * getValue redirects the DID key only while propertiesFileName still equals this name.
     */
    private val sdkFileName: String = "hivesdkv4config.dat"
    private var propertiesFileName: String = sdkFileName
    /**
     * Read only inside loadProperties, so a change takes effect at the next reload, such as after
     * a zone change.
     */
    var isPrefixFileName: Boolean = true
    private lateinit var properties: com.prilerex.hivecore.Property
    /**
     * Zone the current store was loaded for. It is set to null after a successful delete, so the
     * next call always reloads.
     */
    var lastZoneType: Configuration.ZoneType? = null
        private set

    companion object {
        val INSTANCE by lazy { Property() }

        @JvmStatic
        fun getInstance(): Property = INSTANCE
    }

    private constructor() {
        properties = loadProperties()
    }

    /**
     * Leaves properties uninitialized; the first operation loads it through checkZoneAndLoad.
     */
    constructor(propertiesFileName: String) {
        this.propertiesFileName = propertiesFileName
    }

    private fun isPropertiesInitialized() = this::properties.isInitialized

    @Synchronized
    private fun loadProperties(context: Context? = null): com.prilerex.hivecore.Property {
        lastZoneType = Configuration.getZone()
        // For zone value Z and the default name, this gives "Z_hivesdkv4config.dat".
        val propFileName = if (isPrefixFileName) "${Configuration.getZone().value}_$propertiesFileName" else propertiesFileName
        val manager = if (context == null) PropertyManager.getInstance(propFileName)
                      else {
                          // An Activity is replaced by its application context before being
                          // stored, and migration later reads filesDir from this shared context.
                          HiveCoreInitProvider.initContext = if (context is Activity) context.applicationContext else context
                          PropertyManager.getInstance(context, propFileName)
                      }
        return migration(manager, propFileName)
    }

    private fun checkZoneAndLoad() {
        // Reloading on a zone change makes each zone read its own prefixed file.
        if (!isPropertiesInitialized() || lastZoneType != Configuration.getZone()) {
            properties = loadProperties()
        }
    }

    @Synchronized
    fun getValue(name: String): String? {
        checkZoneAndLoad()
        // After setup, asking the SDK file for Auth_DID returns the AuthV4_DID entry. Other files
        // and keys are read as named.
        return if (HiveLifecycle.isSetup && (propertiesFileName == sdkFileName) && name == PropertyKeys.Auth_DID) {
            properties[PropertyKeys.AuthV4_DID]
        } else {
            properties[name]
        }
    }

    @Synchronized
    fun getValue(name: String, defValue: String): String {
        checkZoneAndLoad()
        return if (HiveLifecycle.isSetup && (propertiesFileName == sdkFileName) && name == PropertyKeys.Auth_DID) {
            properties[PropertyKeys.AuthV4_DID] ?: defValue
        } else {
            properties[name] ?: defValue
        }
    }

    @Synchronized
    fun setValue(name: String, value: String?, saveOption: PropertySaveOption = PropertySaveOption.SaveEmptyString): Boolean {
        checkZoneAndLoad()

        // With NotSave, a null value returns false and leaves the entry untouched. With the
        // default SaveEmptyString, it stores "" and returns true.
        if (value == null) {
            return when(saveOption) {
                PropertySaveOption.NotSave -> {
                    false
                }
                PropertySaveOption.SaveEmptyString -> {
                    properties[name] = ""
                    true
                }
            }
        } else {
            properties[name] = value
            return true
        }
    }

    @Synchronized
    fun removeValue(name: String): Boolean {
        checkZoneAndLoad()
        properties.remove(name)
        return true
    }

    @Synchronized
    fun writeProperties(): Boolean {
        checkZoneAndLoad()
        return properties.write()
    }

    @Synchronized
    fun deletePropertyFile(): Boolean {
        checkZoneAndLoad()
        return if (properties.delete()) {
            lastZoneType = null
            true
        } else {
            false
        }
    }

    @Suppress("IfThenToSafeAccess")
    private fun migration(property: com.prilerex.hivecore.Property, v: String): com.prilerex.hivecore.Property {
        val context = HiveCoreInitProvider.initContext
        // For example, "Z_hivesdkv4config.dat" ends with the SDK name, so the file checked is
        // "Z_Hivev2Prop.dat". Any other name is checked as is.
        var propertiesFileName = v

        if (propertiesFileName.endsWith(sdkFileName)) {
            // Migrate from the legacy v2 property file of the current zone.
            propertiesFileName = "${Configuration.getZone().value}_Hivev2Prop.dat"
        }

        if (!Resource.isExistFile(context, propertiesFileName)) {
            // 기존 property 파일 없으면 마이그레이션 없음
            return property
        }

        val compatProp = Properties()
        try {
            val file = File(context.filesDir, propertiesFileName)
            val encrypted = Resource.readFile(file)?.toString(Charsets.UTF_8)
            if (encrypted == null || encrypted.isBlank()) {
                return property
            }
            Logger.d("[Property Migration] : $propertiesFileName")

            // Hash key.
            val androidId = Android.internalGetAndroidId() ?: propertiesFileName
            val hashKey = Crypto.createHash(com.prilerex.hivecore.Crypto.HashType.MD5, androidId.toByteArray())

            val decrypted: String = Crypto.decryptAES(com.prilerex.hivecore.Crypto.HashType.MD5, hashKey, encrypted)
            compatProp.load(ByteArrayInputStream(decrypted.toByteArray()))

            for(key in compatProp.stringPropertyNames()) {
                val item = compatProp.getProperty(key)
                // Blank legacy values are skipped, so they never overwrite entries already in the
                // store.
                if (!item.isNullOrBlank()) {
                    property[key] = item
                    Logger.d("[Property Migration] [$propertiesFileName]: $key")
                }
            }

            // The legacy file is deleted only after the merged store is written. If writing fails
            // the file stays, and migration runs again on the next load.
            val isSuccess = property.write()
            if (isSuccess) {
                compatProp.clear()
                file.delete()
                Logger.d("[Property Migration] Complete.")
            } else {
                Logger.e("[Property Migration] Failed.")
            }
        } catch (e: Exception) {
            // A read, decrypt or parse error is logged, and the store is returned with whatever
            // was merged before the failure.
            Logger.w("[Property] migration() \ne: ${e.message}")
        }
        return property
    }
}
