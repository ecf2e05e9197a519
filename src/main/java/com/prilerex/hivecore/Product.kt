/*
 * Reads facts about the host app through HiveCoreInitProvider.initContext: package name, label,
 * version name and code, manifest meta-data strings, and whether given classes are on the class
 * path. Nothing is cached, so each access queries the PackageManager or class loader again.
 * Failures are logged as warnings and mapped to null, -1 or false.
 */
package com.prilerex.hivecore

import android.content.pm.PackageManager

object Product {

    val appIdentifier: String?
        get() {
            try {
                val packageName = HiveCoreInitProvider.initContext.packageName
                val application = HiveCoreInitProvider.initContext.packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)

                return application.packageName
            } catch (e: Exception) {
                Logger.coreLog("[Product] getAppIdentifier() e: ${e.message}", Logger.LogType.Warning)
                return null
            }
        }

    val applicationName: String
        get() {
            val labelRes = HiveCoreInitProvider.initContext.applicationInfo.labelRes

            // A labelRes of 0 means the label is not a string resource, so an empty string is
            // returned rather than calling getString(0).
            return if (labelRes == 0) "" else HiveCoreInitProvider.initContext.getString(labelRes)
        }

    val buildVersion: String?
        get() {
            try {
                return HiveCoreInitProvider.initContext.packageManager.getPackageInfo(HiveCoreInitProvider.initContext.packageName, 0).versionName
            } catch (e: Exception) {
                Logger.coreLog("[Product] getBuildVersion() e: ${e.message}", Logger.LogType.Warning)
                return null
            }
        }

    val appVersionCode: Int
        get() {
            try {
                return HiveCoreInitProvider.initContext.packageManager.getPackageInfo(HiveCoreInitProvider.initContext.packageName, 0).versionCode
            } catch (e: Exception) {
                Logger.coreLog("[Product] getAppVersionCode() e: ${e.message}", Logger.LogType.Warning)
            }

            // This is reached only when the package lookup threw.
            return -1
        }

    fun getValue(name: String): String? {
        try {
            val applicationInfo = HiveCoreInitProvider.initContext.packageManager.getApplicationInfo(HiveCoreInitProvider.initContext.packageName, PackageManager.GET_META_DATA)
            // metaData is null when the manifest has no meta-data, which lands in the catch.
            // getString also yields null for a missing key.
            return applicationInfo.metaData.getString(name)
        } catch (e: Exception) {
            Logger.coreLog("[Product] getValue(name: $name) e: ${e.message}", Logger.LogType.Warning)
        }

        return null
    }

    /**
     * A build for the Galaxy Store: the Samsung IAP library is on the class path.
     */
    val isGalaxyBuild: Boolean
        get() = runCatching { Class.forName("com.samsung.android.sdk.iap.lib.vo.PurchaseVo") }.isSuccess

    /**
     * The JVM name differs because the buildVersion getter already compiles to getBuildVersion().
     */
    @JvmName("getBuildVersionOf") fun getBuildVersion() = buildVersion

    fun isFacebookCloudBuild(): Boolean {
        // Returns true only if the class loads. ClassNotFoundException is absorbed by runCatching.
        return runCatching { Class.forName("com.facebook.gamingservices.cloudgaming.CloudGameLoginHandler") }.isSuccess
    }
}
