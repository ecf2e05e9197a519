package com.galvivo.userengagement

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.base.PropertyKeys

/**
 * Opened by a deep link before the game is set up (deferred deep link): keeps the link, which the
 * cpi request sends (ConfigurationImpl.getDeferredDeeplinkInfo), and starts the game.
 */
class DeferredDeeplinkActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without data nothing is stored, and any link kept before stays.
        intent?.dataString?.let {
            preferences().edit().putString(PropertyKeys.DEFERRED_DEEPLINK_INFO, it).apply()
        }
        // If the package has no launch activity, this only finishes.
        packageManager.getLaunchIntentForPackage(packageName)?.let { startActivity(it) }
        finish()
    }

    companion object {
        private const val PREFERENCES_NAME = "hive_deferred_deeplink"

        /**
         * Uses initContext, so these calls need HiveCoreInitProvider to have attached first.
         */
        private fun preferences(): SharedPreferences =
            HiveCoreInitProvider.initContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

        @JvmStatic
        fun getSharedPreferencesData(key: String): String? = preferences().getString(key, null)

        @JvmStatic
        fun removeSharedPreferencesData(key: String) = preferences().edit().remove(key).apply()
    }
}
