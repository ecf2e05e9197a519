package com.galvivo.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.WindowManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * A see-through activity that hosts the SDK's dialogs and views. launch() starts it with an
 * OnActivityLifecycle, which receives every lifecycle call of the activity (and of its recreations)
 * until the activity finishes. Intent extras: "hive_ui_activity_orientation" (an
 * ActivityInfo.SCREEN_ORIENTATION_* value) and "hive_ui_clear_background" (no dimmed window
 * background).
 */
class HiveUiActivity : Activity() {
    private var key: String? = null
    private var onActivityLifecycle: OnActivityLifecycle? = null
    private var recreating = false

    /** True while the activity is destroyed to be created again (recreate or configuration change). */
    fun isRecreate(): Boolean = recreating || isChangingConfigurations

    @Suppress("DEPRECATION")
    fun setFullScreen() {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        Util.setOnSystemUiVisibilityChangeListener(window.decorView)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The SDK style is applied before super.onCreate so every view and dialog built afterwards
        // resolves its attributes.
        theme.applyStyle(Resource.getHiveStyleId(this), true)
        super.onCreate(savedInstanceState)
        key = intent.getStringExtra(EXTRA_KEY)
        // The lifecycle object cannot travel in an intent, so only its key is passed and the
        // object is looked up here.
        onActivityLifecycle = key?.let { lifecycles[it] }
        // After the process was restarted there is no one left to drive this screen.
        val lifecycle = onActivityLifecycle ?: return finish()

        // Without the extra, the orientation declared for the activity stays as it is.
        if (intent.hasExtra(EXTRA_ORIENTATION)) {
            requestedOrientation = intent.getIntExtra(EXTRA_ORIENTATION, requestedOrientation)
        }
        if (intent.getBooleanExtra(EXTRA_CLEAR_BACKGROUND, false)) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        // Runs last, so the lifecycle sees the final orientation and background.
        lifecycle.onCreate(this, savedInstanceState)
    }

    override fun recreate() {
        // Set before super.recreate so onDestroy keeps the map entry for the instance that
        // replaces this one.
        recreating = true
        super.recreate()
    }

    override fun finish() {
        onActivityLifecycle?.isCalledFinish = true
        super.finish()
        // Called after finish so the screen closes without an exit animation.
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        onActivityLifecycle?.onConfigurationChanged(this, newConfig)
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: android.content.res.Configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        onActivityLifecycle?.onMultiWindowModeChanged(this, isInMultiWindowMode, newConfig)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        onActivityLifecycle?.onRestoreInstanceState(this, savedInstanceState, null)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        onActivityLifecycle?.onNewIntent(this, intent)
    }

    override fun onStart() {
        super.onStart()
        onActivityLifecycle?.onStart(this)
    }

    override fun onRestart() {
        super.onRestart()
        onActivityLifecycle?.onRestart(this)
    }

    override fun onResume() {
        super.onResume()
        onActivityLifecycle?.onResume(this)
    }

    override fun onPause() {
        // The lifecycle is told before super on the way down, mirroring the after-super calls on
        // the way up.
        onActivityLifecycle?.onPause(this)
        super.onPause()
    }

    override fun onStop() {
        onActivityLifecycle?.onStop(this)
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        onActivityLifecycle?.onSaveInstanceState(this, outState)
    }

    override fun onDestroy() {
        onActivityLifecycle?.onDestroy(this)
        // On a recreate the entry stays, so the new instance finds the same lifecycle through the
        // same intent key; otherwise it is dropped.
        if (!isRecreate()) key?.let { lifecycles.remove(it) }
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // A lifecycle returning true consumes the key; false, or no lifecycle, falls back to the
        // default behaviour.
        if (onActivityLifecycle?.onBackPressed() != true) {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        onActivityLifecycle?.onWindowFocusChanged(this, hasFocus)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        onActivityLifecycle?.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onActivityLifecycle?.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    companion object {
        private const val EXTRA_KEY = "hive_ui_activity_key"
        private const val EXTRA_ORIENTATION = "hive_ui_activity_orientation"
        private const val EXTRA_CLEAR_BACKGROUND = "hive_ui_clear_background"

        /** The lifecycles of the screens launched and not yet finished, by the key in their intent. */
        private val lifecycles = ConcurrentHashMap<String, OnActivityLifecycle>()
        /**
         * Keys start at "1" and are unique within a process; after a process restart the map is
         * empty, so onCreate finishes.
         */
        private val lastKey = AtomicInteger()

        fun launch(activity: Activity, lifecycle: OnActivityLifecycle) = launch(activity, Intent(), lifecycle)

        fun launch(activity: Activity, intent: Intent, lifecycle: OnActivityLifecycle) {
            val key = lastKey.incrementAndGet().toString()
            lifecycles[key] = lifecycle
            // setClass replaces any component already on the caller's intent; the caller's other
            // extras are kept.
            intent.setClass(activity, HiveUiActivity::class.java).putExtra(EXTRA_KEY, key)
            activity.startActivity(intent)
            @Suppress("DEPRECATION")
            activity.overridePendingTransition(0, 0)
        }
    }
}
