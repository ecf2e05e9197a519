/*
 * Forwards an app activity's lifecycle callbacks and results to a list of SDK listeners, and keeps
 * a static reference to the activity most recently created, restarted, started or resumed. The
 * host activity calls each on* method from its own matching callback, and attachBaseContext from
 * its attachBaseContext, so the order of calls follows the platform lifecycle. onCreate also
 * applies the SDK style, supplies a default SDK version and registers an application-wide
 * callback. That callback turns the concurrent-user log on at each activity start and off once the
 * process leaves the foreground. Listeners run in registration order, with HiveSdkLifecycle first
 * because the init block adds it.
 */
package com.galvivo

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import androidx.emoji2.bundled.BundledEmojiCompatConfig
import androidx.emoji2.text.EmojiCompat
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveContext
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.Logger
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Resource

@SuppressLint("StaticFieldLeak")
object HiveActivity {
    /**
     * JvmName gives the property's JVM accessors the name recentActivity, so they don't clash with
     * the explicit getRecentActivity and setRecentActivity functions below, which would otherwise
     * have the same JVM signatures.
     */
    @get:JvmName("recentActivity") @set:JvmName("recentActivity")
    lateinit var recentActivity: Activity
    /**
     * Each dispatch loops over this ArrayList with its iterator, so a listener that registers or
     * unregisters from inside a callback changes the list mid-loop and can make the loop throw
     * ConcurrentModificationException.
     */
    private val onActivityLifecycleList: MutableList<OnActivityLifecycle> = ArrayList()
    /**
     * The object keeps one instance for its whole life, so the unregister call in onCreate finds
     * the same object that an earlier onCreate registered.
     */
    private val hiveActivityLifecycleCallbacks = HiveActivityLifecycleCallbacks()

    // The SDK's own handling of the forwarded lifecycle and of setup, sign-in and sign-out comes
    // first, before the listeners that parts of the SDK register later.
    init {
        onActivityLifecycleList.add(HiveSdkLifecycle)
        HiveLifecycle.registerHiveLifecycleListeners(HiveSdkLifecycle)
    }

    /**
     * Check this before reading recentActivity. The lateinit property throws
     * UninitializedPropertyAccessException until onCreate, onRestart, onStart, onResume or
     * setRecentActivity has run.
     */
    fun isActivityInitialized(): Boolean = this::recentActivity.isInitialized

    // Java and Kotlin callers use both the property and these functions.
    @JvmStatic
    fun getRecentActivity(): Activity = recentActivity

    @JvmStatic
    fun setRecentActivity(activity: Activity) {
        recentActivity = activity
    }

    @JvmStatic
    fun registerHiveActivityLifecycleListeners(listener: OnActivityLifecycle) {
        // Adds without a duplicate check, so a listener added twice receives every event twice;
        // unregistering removes one occurrence per call.
        onActivityLifecycleList.add(listener)
    }

    @JvmStatic
    fun unregisterHiveActivityLifecycleListeners(listener: OnActivityLifecycle) {
        onActivityLifecycleList.remove(listener)
    }

    @JvmStatic
    fun attachBaseContext(newBase: Context): ContextWrapper {
        // Only the first call stores a context, so initContext keeps the application context of
        // the first activity that attaches, unless it was already set.
        if (!HiveCoreInitProvider.isInitContextInitialized()) {
            HiveCoreInitProvider.initContext = newBase.applicationContext
        }
        // R is API 30, so on API 31 and later the base is wrapped unchanged and the game language
        // is not applied; on API 30 and lower HiveContext.wrap receives that language.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            // do not apply
            return ContextWrapper(newBase)
        }
        return HiveContext.wrap(newBase, Configuration.getGameLanguage())
    }

    @JvmStatic
    fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        Logger.d("[HiveActivity] onCreate")
        recentActivity = activity
        // force = true lets the SDK style override attributes that the activity's own theme
        // already defines.
        activity.theme.applyStyle(Resource.getHiveStyleId(activity), true)
        // Only a blank version is replaced, so a value set before the first onCreate is kept on
        // every later call.
        if (Configuration.getSdkVersion().isBlank()) {
            Configuration.setSdkVersion("16.0.4")
        }

        // 동접 이용자 활성화
        activity.application.unregisterActivityLifecycleCallbacks(hiveActivityLifecycleCallbacks)
        // Because the callbacks are registered on the Application, they see every activity of the
        // app, not only the one that forwards its lifecycle here.
        activity.application.registerActivityLifecycleCallbacks(hiveActivityLifecycleCallbacks)

        for (listener in onActivityLifecycleList) {
            listener.onCreate(activity, savedInstanceState)
        }

        // 특이문자 출력을 위한 라이브러리
        EmojiCompat.init(BundledEmojiCompatConfig(activity.applicationContext))
    }

    @JvmStatic
    fun onNewIntent(activity: Activity, intent: Intent?) {
        Logger.d("[HiveActivity] onNewIntent")
        for (listener in onActivityLifecycleList) {
            listener.onNewIntent(activity, intent)
        }
    }

    @JvmStatic
    fun onRestart(activity: Activity) {
        Logger.d("[HiveActivity] onRestart")
        // Restart, start and resume update recentActivity, while pause, stop and destroy leave it
        // as it is, so after the last activity is destroyed it still refers to that activity.
        recentActivity = activity
        for (listener in onActivityLifecycleList) {
            listener.onRestart(activity)
        }
    }

    @JvmStatic
    fun onStart(activity: Activity) {
        Logger.d("[HiveActivity] onStart")
        recentActivity = activity
        for (listener in onActivityLifecycleList) {
            listener.onStart(activity)
        }
    }

    @JvmStatic
    fun onRestoreInstanceState(
        activity: Activity,
        savedInstanceState: Bundle?, persistentState: PersistableBundle?
    ) {
        Logger.d("[HiveActivity] onRestoreInstanceState")
        for (listener in onActivityLifecycleList) {
            listener.onRestoreInstanceState(activity, savedInstanceState, persistentState)
        }
    }

    @JvmStatic
    fun onResume(activity: Activity) {
        Logger.d("[HiveActivity] onResume")
        recentActivity = activity
        for (listener in onActivityLifecycleList) {
            listener.onResume(activity)
        }
    }

    @JvmStatic
    fun onSaveInstanceState(activity: Activity, outState: Bundle) {
        Logger.d("[HiveActivity] onSaveInstanceState")
        for (listener in onActivityLifecycleList) {
            listener.onSaveInstanceState(activity, outState)
        }
    }

    @JvmStatic
    fun onPause(activity: Activity) {
        Logger.d("[HiveActivity] onPause")
        for (listener in onActivityLifecycleList) {
            listener.onPause(activity)
        }
    }

    @JvmStatic
    fun onStop(activity: Activity) {
        Logger.d("[HiveActivity] onStop")
        for (listener in onActivityLifecycleList) {
            listener.onStop(activity)
        }
    }

    @JvmStatic
    fun onDestroy(activity: Activity) {
        Logger.d("[HiveActivity] onDestroy")
        for (listener in onActivityLifecycleList) {
            listener.onDestroy(activity)
        }
    }

    @JvmStatic
    fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {
        Logger.d("[HiveActivity] onWindowFocusChanged")
        for (listener in onActivityLifecycleList) {
            listener.onWindowFocusChanged(activity, hasFocus)
        }
    }

    @JvmStatic
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.d("[HiveActivity] onActivityResult")
        for (listener in onActivityLifecycleList) {
            listener.onActivityResult(activity, requestCode, resultCode, data)
        }
    }

    @JvmStatic
    fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<String>, grantResults: IntArray
    ) {
        Logger.d("[HiveActivity] onRequestPermissionsResult")
        for (listener in onActivityLifecycleList) {
            listener.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
        }
    }

    @JvmStatic
    fun onConfigurationChanged(activity: Activity, newConfig: android.content.res.Configuration) {
        Logger.d("[HiveActivity] onConfigurationChanged")

        // Compares the new orientation with the one HiveContext's resource context holds and
        // updates only on a change, for example stored portrait and new landscape. The update
        // happens before any listener is called.
        if (HiveContext.getResourceContext().resources.configuration.orientation !=
            newConfig.orientation
        ) {
            HiveContext.updateOrientation(newConfig.orientation);
        }

        for (listener in onActivityLifecycleList) {
            listener.onConfigurationChanged(activity, newConfig)
        }
    }

    @JvmStatic
    fun onMultiWindowModeChanged(
        activity: Activity, isInMultiWindowMode: Boolean,
        newConfig: android.content.res.Configuration
    ) {
        Logger.d("[HiveActivity] onMultiWindowModeChanged")
        for (listener in onActivityLifecycleList) {
            listener.onMultiWindowModeChanged(activity, isInMultiWindowMode, newConfig)
        }
    }

    /**
     * A single instance is used; each onCreate removes it before registering it again, so each
     * start/stop event reaches AnalyticsImpl once.
     */
    private class HiveActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        override fun onActivityStarted(activity: Activity) {
            // 스타트될 때 동접 이용자 활성화
            AnalyticsImpl.activateConCurrentUserLog()
        }

        override fun onActivityResumed(activity: Activity) {
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
            // 멈추되, 핸즈셋이 배경에 있을 경우에만 동접이용자를 종료한다.
            if (isApplicationSentToBackground(activity)) {
                // When the app switches activities, the new activity starts before the old one
                // stops, so the process is still foreground at that point and the log stays
                // active. It is turned off only when the app leaves the foreground.
                AnalyticsImpl.deactivateConcurrentUserLog()
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityDestroyed(activity: Activity) {
        }

        /**
         * getMyMemoryState fills the passed info for the calling process; any importance other
         * than IMPORTANCE_FOREGROUND, such as visible or cached, counts as background.
         */
        private fun isApplicationSentToBackground(context: Context): Boolean {
            @Suppress("DEPRECATION")
            val appProcessInfo = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(appProcessInfo)
            return appProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
    }
}
