/*
 * Reports device and OS facts to the rest of the library: Android ID, locale country and language,
 * OS release and API level, a normalized CPU architecture name, device model, and whether a
 * permission is granted. Country and language are cached in private fields once a non-blank value
 * is read, and every other value is read fresh on each access. Reads that go through
 * HiveCoreInitProvider.initContext catch any exception, log it through Logger as a warning and
 * return null or false instead of throwing.
 */
package com.prilerex.hivecore

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.content.PermissionChecker
import java.util.Locale

object Platform {

    /**
     * Cache for country and language. A null or blank value counts as unset, so the locale is
     * queried again on the next access.
     */
    private var deviceCountry: String? = null
    private var deviceLanguage: String? = null

    val androidId: String?
        get() = try {
            Settings.Secure.getString(HiveCoreInitProvider.initContext.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            Logger.coreLog("[Platform] getAndroidId() Exception : $e", Logger.LogType.Warning)
            null
        }

    @SuppressLint("MissingPermission", "HardwareIds")
    @Suppress("DEPRECATION")
    @Deprecated("v4.15.3")
    fun getMdn(): String? {
        Logger.coreLog("[Platform] getMdn() default null")
        return null
    }

    @Suppress("DEPRECATION")
    @Deprecated("v4.0.0")
    val macAddress: String?
        get() {
            Logger.coreLog("[Platform] getMacAddress() default null")
            return null
        }

    val country: String?
        get() {
            if (deviceCountry.isNullOrBlank()) {
                try {
                    // Locale.US keeps the case conversion independent of the device locale's own
                    // casing rules.
                    val country = Locale.getDefault().country.uppercase(Locale.US)
                    if (country.isBlank()) {
                        Logger.coreLog("[Platform] getCountry() Error : Country is Empty")
                    }
                    deviceCountry = country
                } catch (e: Exception) {
                    Logger.coreLog("[Platform] getCountry() Exception : $e", Logger.LogType.Warning)
                }
            }

            return deviceCountry
        }

    val language: String?
        get() {
            if (deviceLanguage.isNullOrBlank()) {
                try {
                    val language = Locale.getDefault().language.lowercase(Locale.US)
                    if (language.isBlank()) {
                        Logger.coreLog("[Platform] getLanguage() Error : Language is Empty")
                    }

                    deviceLanguage = language
                    // Map the legacy Indonesian code to its current form
                    if (deviceLanguage == "in") {
                        deviceLanguage = "id"
                    }
                } catch (e: Exception) {
                    Logger.coreLog("[Platform] getLanguage() Exception : $e", Logger.LogType.Warning)
                }
            }

            return deviceLanguage
        }

    val osVersion: String?
        get() = Build.VERSION.RELEASE

    val osAPILevel: Int
        get() = Build.VERSION.SDK_INT

    @Suppress("DEPRECATION")
    val cpuType: String
        get() {
            // A missing os.arch property yields "unknown" before any matching is tried.
            val arch = System.getProperty("os.arch") ?: return "unknown"

            // The first match wins, so order matters: "armeabi-v7" is tested before "armeabi",
            // which it contains. For example, "armeabi-v7a" gives "armeabi-v7a", and "x86_64"
            // contains "86" and gives "x86".
            return when {
                arch.contains("armeabi-v7") -> "armeabi-v7a"
                arch.contains("armeabi") -> "armeabi"
                arch.contains("86") -> "x86"
                arch.contains("mips") -> "mips"
                arch.contains("aarch64") -> "aarch64"
                arch.contains("arm64-v8a") -> "aarch64"
                arch.contains("armv7") -> "armv7"
                else -> "unknown"
            }
        }

    val deviceModel: String?
        get() = Build.MODEL

    fun isGrantedPermission(permission: String): Boolean {
        return try {
            // Only PERMISSION_GRANTED counts as granted. Denied results and exceptions give false.
            PermissionChecker.checkCallingOrSelfPermission(HiveCoreInitProvider.initContext, permission) == PackageManager.PERMISSION_GRANTED
        } catch (e: Exception) {
            Logger.coreLog("[Platform] isGrantedPermission() Exception : $e", Logger.LogType.Warning)
            false
        }
    }

    val platform: String?
        get() = "A"

    /**
     * The JVM name differs because the getter of the platform property already compiles to
     * getPlatform().
     */
    @JvmName("getPlatformOf") fun getPlatform() = platform
}
