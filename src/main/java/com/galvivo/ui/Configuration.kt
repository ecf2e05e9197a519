/*
 * Holds the process-wide UI settings (theme, orientation and an auth agreement flag) and returns a
 * resource context after applying the game language. HiveOrientation parses strings and maps each
 * value to an ActivityInfo orientation constant.
 */
package com.galvivo.ui

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import com.prilerex.hivecore.HiveContext
import java.util.Locale

object Configuration {
    var hiveTheme = HiveTheme.hiveLight
    var hiveOrientation = HiveOrientation.UNDEFINED

    var authV1Agreement: Boolean = true

    fun getResourceContext() : Context {
        // The locale is updated on every call, so the returned context follows the current game
        // language.
        HiveContext.updateLocale(com.prilerex.hivecore.Configuration.gameLanguage)
        return HiveContext.getResourceContext()
    }

    enum class HiveTheme(val value: String) {
        hiveLight("hiveLight"),
        hiveDark("hiveDark");

        /**
         * Example: hiveDark gives "hivedark".
         */
        val lowerCaseValue: String get() = value.lowercase(Locale.US)
    }

    enum class HiveOrientation(val value: String) {
        UNDEFINED("UNDEFINED"),
        ALL("ALL"),
        PORTRAIT("PORTRAIT"),
        LANDSCAPE("LANDSCAPE");

        companion object {
            /**
             * Case is ignored, and the fixed locale keeps the result independent of the device
             * locale; "portrait" gives PORTRAIT, while any unknown name gives UNDEFINED instead of
             * throwing.
             */
            fun getEnum(value: String) : HiveOrientation = try {
                HiveOrientation.valueOf(value.uppercase(Locale.US))
            } catch (e: Throwable) {
                UNDEFINED
            }
        }

        fun getSystemScreenOrientation(activity: Activity) : Int {
            when (this) {
                UNDEFINED -> {
                    // UNDEFINED locks the screen to the sensor variant of whichever orientation
                    // Util.isPortrait reports for the activity at this moment.
                    return if (Util.isPortrait(activity)) {
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    } else {
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    }
                }
                ALL -> return ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                PORTRAIT -> return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                LANDSCAPE -> return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        }
    }
}
