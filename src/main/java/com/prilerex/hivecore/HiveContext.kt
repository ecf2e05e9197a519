package com.prilerex.hivecore

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.view.ContextThemeWrapper
import java.util.Locale

/**
 * Contexts whose resources follow the game language and the current orientation rather than the
 * device settings. [updateLocale] and [updateOrientation] only record the wanted values; the
 * resource context is rebuilt from [HiveCoreInitProvider.initContext] on the next read.
 */
object HiveContext {
    private var locale: Locale? = null
    private var orientation: Int? = null
    private var context: Context? = null

    val resourceContext: Context
        @JvmName("resourceContext") get() = getResourceContext()

    @JvmStatic
    fun getResourceContext(): Context {
        // Cached until updateLocale or updateOrientation clears it, then rebuilt from the
        // application context with the recorded values.
        return context ?: HiveCoreInitProvider.initContext.let {
            it.createConfigurationContext(configuration(it))
        }.also { context = it }
    }

    /**
     * Language codes as Configuration.gameLanguage gives them, e.g. "ko", "zh-hans", "zh-hant".
     */
    @JvmStatic
    fun updateLocale(language: String) {
        val newLocale = Locale.forLanguageTag(language)
        // The same language again keeps the cached context.
        if (newLocale != locale) {
            locale = newLocale
            context = null
        }
    }

    @JvmStatic
    fun updateOrientation(orientation: Int) {
        if (orientation != this.orientation) {
            this.orientation = orientation
            context = null
        }
    }

    /**
     * For Activity.attachBaseContext: the base with its resources in the given language.
     */
    @JvmStatic
    fun wrap(base: Context, language: String): ContextWrapper {
        updateLocale(language)
        // Built from base rather than the cached context, so the activity keeps its own
        // configuration apart from the locale.
        return ContextWrapper(base.createConfigurationContext(configuration(base)))
    }

    /**
     * The given context (its theme and activity kept) with resources in the game language.
     */
    internal fun resourceContext(base: Context): Context {
        // Built anew on every call; nothing is cached here.
        return ContextThemeWrapper(base, base.theme).apply { applyOverrideConfiguration(configuration(base)) }
    }

    private fun configuration(base: Context): Configuration {
        return Configuration(base.resources.configuration).apply {
            // A value not yet recorded keeps the base configuration's own.
            this@HiveContext.locale?.let { setLocale(it) }
            this@HiveContext.orientation?.let { orientation = it }
        }
    }
}
