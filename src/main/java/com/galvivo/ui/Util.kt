package com.galvivo.ui

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.util.TypedValue
import android.view.View

object Util {
    /**
     * The game's system UI visibility flags (View.SYSTEM_UI_FLAG_*); 0 leaves the system bars as
     * they are.
     */
    private var systemUI: Int = 0

    fun setSystemUI(value: Int) {
        systemUI = value
    }

    fun getSystemUI(): Int = systemUI

    /**
     * Applies the game's system UI flags to a window's decor view and applies them again whenever
     * the system shows its bars.
     */
    @Suppress("DEPRECATION")
    fun setOnSystemUiVisibilityChangeListener(view: View?) {
        // Zero or negative flags leave the window untouched and install no listener.
        if (view == null || systemUI <= 0) return
        view.systemUiVisibility = systemUI
        // Reapplies only when the system has cleared one of the game's flags, so a reapply that
        // leaves them set does not repeat.
        view.setOnSystemUiVisibilityChangeListener { visibility ->
            if (visibility and systemUI != systemUI) view.systemUiVisibility = systemUI
        }
    }

    fun isPortrait(context: Context): Boolean =
        context.resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT

    fun isLandscape(context: Context): Boolean =
        context.resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE

    /**
     * The value comes from resources, so it follows the device's resource qualifiers.
     */
    fun isTable(context: Context): Boolean = context.resources.getBoolean(R.bool.com_galvivo_sdk_is_tablet)

    @Suppress("DEPRECATION")
    fun getScreenSize(activity: Activity): Point = Point().also { activity.windowManager.defaultDisplay.getSize(it) }

    /** Reads a float kept as `<item type="dimen" format="float">`. */
    fun getFloat(context: Context, name: String): Float =
        TypedValue().also { context.resources.getValue(Resource.getDimenId(context, name), it, true) }.float

    /**
     * For example, 8 dp at density 2.0 gives 16 px.
     */
    fun convertDpToPx(context: Context, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
}
