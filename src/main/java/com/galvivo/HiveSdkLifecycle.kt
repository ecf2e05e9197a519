/*
 * A single object passes each host activity lifecycle callback, activity result and permission
 * result to the SDK modules (auth, social, push, analytics, in-app purchase, promotion, platform
 * helper). It also reacts to SDK-level events from HiveLifecycle such as setup, sign-in and
 * sign-out. Each activity callback calls its modules in a fixed order. Intents carrying a data URI
 * or an "action" extra are offered to PromotionImpl in both onNewIntent and onResume, and a
 * consumed value is stripped so that intent is not handled twice. onCreate installs a process-wide
 * crash handler once and shares the crashHandlerActivity field with it.
 */
package com.galvivo

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.PersistableBundle
import com.facebook.FacebookSdk
import com.prilerex.hivecore.HiveContext
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.MarketProviderAdapter
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.platformhelper.PlatformHelperImpl
import com.galvivo.promotion.PromotionImpl
import com.galvivo.push.PushImpl
import com.galvivo.repayment.Repayment
import com.galvivo.social.provider.SocialV4ProviderAdapter
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Util
import unnamed.IAPV2Impl

/**
 * The lint suppression covers the Activity kept in crashHandlerActivity, which lives as long as
 * this object does, that is, for the whole process.
 */
@SuppressLint("StaticFieldLeak")
internal object HiveSdkLifecycle : OnActivityLifecycle(), HiveLifecycle.HiveLifecycleListener {

    /**
     * Volatile because the crash handler reads this on whatever thread crashed, while onCreate
     * writes it on the thread that creates activities.
     */
    @Volatile
    private var crashHandlerActivity : Activity? = null
    /**
     * Without this guard, every activity creation would wrap the previous handler in a new layer,
     * so one crash would pause analytics once per layer.
     */
    private var crashHandlerInstalled = false

    override fun onCreate(activity : Activity, savedInstanceState : Bundle?) {
        Util.setOnSystemUiVisibilityChangeListener(activity.window?.decorView)
        // Overwritten on every onCreate, so the most recently created activity is the one
        // Configuration sees.
        com.galvivo.Configuration.context = activity
        PushImpl.onCreate(activity, savedInstanceState)
        AuthV4ProviderAdapter.onActivityCreated(activity, savedInstanceState)
        SocialV4ProviderAdapter.onActivityCreated(activity, savedInstanceState)
        // The crash handler is installed once; later calls only update the activity it pauses.
        crashHandlerActivity = activity
        if (crashHandlerInstalled) return
        crashHandlerInstalled = true
        // Captured before replacement so the new handler can delegate to it and keep any existing
        // crash reporting working.
        val oldHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Pause analytics before a crash, then hand over to the previous handler (or kill the process)
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            crashHandlerActivity?.let { AnalyticsImpl.onPause(it) }
            if (oldHandler != null) {
                oldHandler.uncaughtException(t, e)
            } else {
                e.printStackTrace()
                android.os.Process.killProcess(android.os.Process.myPid())
                System.exit(0)
            }
        }
    }

    override fun onRestart(activity : Activity) {}

    /**
     * The data string is checked before the "action" extra. If both are present, only the data
     * string is offered to promotion on this call.
     */
    override fun onNewIntent(activity : Activity, intent : Intent?) {
        RemoteLoggerV2.onNewIntent(activity, intent)
        when {
            intent?.dataString != null -> {
                LoggerImpl.d("MainActivity", "onNewIntent::intent.getDataString : ${intent.dataString}")
                // A true result from processURI means promotion consumed the URI. Clearing the
                // data keeps this same intent object from being processed again if it is later
                // read as activity.intent in onResume.
                if (intent.dataString?.let { PromotionImpl.processURI(it) } == true) {
                    intent.data = null
                }
            }
            intent?.getStringExtra("action") != null -> {
                LoggerImpl.d("MainActivity", "onNewIntent::intent.getStringExtra(\"action\") : ${intent.getStringExtra("action")}")
                if (intent.getStringExtra("action")?.let { PromotionImpl.processURI(it) } == true) {
                    intent.removeExtra("action")
                }
            }
            else             -> {
                LoggerImpl.d("MainActivity", "onNewIntent::intent has no value")
            }
        }
        // The auth, social and push modules get the intent whether or not promotion consumed it,
        // but after the consumed data or extra has already been removed.
        AuthV4ProviderAdapter.onActivityNewIntent(intent)
        SocialV4ProviderAdapter.onActivityNewIntent(intent)
        PushImpl.onNewIntent(activity, intent)
    }

    override fun onWindowFocusChanged(activity : Activity, hasFocus : Boolean) {}

    override fun onStart(activity : Activity) {
        AuthImpl.onStart(activity)
        AuthV4Impl.onStart(activity)
        AuthV4ProviderAdapter.onActivityStarted()
        SocialV4ProviderAdapter.onActivityStarted()
        PushImpl.onStart(activity)
    }

    override fun onRestoreInstanceState(activity : Activity, savedInstanceState : Bundle?, persistentState : PersistableBundle?) {}

    override fun onResume(activity : Activity) {
        AnalyticsImpl.onResume(activity)
        IAPV2Impl.onResume(activity)
        // If no Google Play adapter exists, the advertising ID is not refreshed on this resume.
        // Otherwise, the callback updates the cached ID and the limit-tracking flag on each
        // resume.
        MarketProviderAdapter.getInstance(MarketProviderAdapter.ProviderType.GOOGLE_PLAY)?.getAdvertisingClientInfo(activity) { advertisingId : String?, limitAdTrackingEnabled : Boolean? ->
            Android.updateAdvertisingId(advertisingId, limitAdTrackingEnabled)
        }
        AuthV4ProviderAdapter.onActivityResumed(activity)
        SocialV4ProviderAdapter.onActivityResumed(activity)
        PushImpl.onResume(activity)
        PromotionImpl.onResume(activity)
        RemoteLoggerV2.onResume(activity)
        // activity.intent is the intent the activity currently holds, not necessarily the one
        // passed to onNewIntent. The same precedence applies: data string first, then the "action"
        // extra.
        val intent = activity.intent
        when {
            intent?.dataString != null -> {
                LoggerImpl.d("MainActivity", "onResume::intent.getDataString : ${intent.dataString}")
                if (intent.dataString?.let { PromotionImpl.processURI(it) } == true) {
                    intent.data = null
                }
            }
            intent?.getStringExtra("action") != null -> {
                LoggerImpl.d("MainActivity", "onResume::intent.getStringExtra(\"action\") :${intent.getStringExtra("action")}")
                if (intent.getStringExtra("action")?.let { PromotionImpl.processURI(it) } == true) {
                    intent.removeExtra("action")
                }
            }
            else             -> LoggerImpl.d("MainActivity", "onResume::intent has no value")
        }
    }

    override fun onSaveInstanceState(activity : Activity, outState : Bundle) {
        AuthV4ProviderAdapter.onActivitySaveInstanceState(outState)
        SocialV4ProviderAdapter.onActivitySaveInstanceState(outState)
    }

    /**
     * Pauses the same analytics, in-app purchase and push modules that onResume resumed. The crash
     * handler also calls AnalyticsImpl.onPause, so a crash records a pause as well.
     */
    override fun onPause(activity : Activity) {
        AnalyticsImpl.onPause(activity)
        IAPV2Impl.onPause(activity)
        PushImpl.onPause(activity)
    }

    override fun onStop(activity : Activity) {
        AuthImpl.onStop(activity)
        AuthV4Impl.onStop(activity)
        AuthV4ProviderAdapter.onActivityStopped()
        SocialV4ProviderAdapter.onActivityStopped()
        PushImpl.onStop(activity)
    }

    override fun onMultiWindowModeChanged(activity : Activity, isInMultiWindowMode : Boolean, newConfig : Configuration) {}

    override fun onDestroy(activity : Activity) {
        PushImpl.onDestroy(activity)
        IAPV2Impl.onDestroy(activity)
        AuthV4ProviderAdapter.onActivityDestroyed()
        SocialV4ProviderAdapter.onActivityDestroyed()
    }

    /**
     * The result goes to all six receivers whatever its requestCode, and the order here is the
     * order they see it in.
     */
    override fun onActivityResult(activity : Activity, requestCode : Int, resultCode : Int, data : Intent?) {
        AuthImpl.onActivityResult(activity, requestCode, resultCode, data)
        IAPV2Impl.onActivityResult(activity, requestCode, resultCode, data)
        PlatformHelperImpl.onActivityResult(activity, requestCode, resultCode, data)
        PromotionImpl.onActivityResult(activity, requestCode, resultCode, data)
        AuthV4ProviderAdapter.onActivityResult(requestCode, resultCode, data)
        SocialV4ProviderAdapter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(activity : Activity, requestCode : Int, permissions : Array<String>, grantResults : IntArray) {
        AuthImpl.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
        PlatformHelperImpl.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
    }

    override fun onConfigurationChanged(activity : Activity, newConfig : Configuration) {
        // HiveContext is updated only on an actual change. For example, a portrait (1) context
        // receiving a landscape (2) configuration triggers updateOrientation(2), while a
        // locale-only change with the same orientation does not.
        if (HiveContext.getResourceContext().resources.configuration.orientation != newConfig.orientation) {
            HiveContext.updateOrientation(newConfig.orientation)
        }
        PromotionImpl.onConfigurationChanged(activity, newConfig)
    }

    override fun onSetupFinished() {
        // Under the under-13 age gate, analytics is flagged and the Facebook auto-logging and
        // advertiser-ID collection settings are left untouched. Otherwise, each setting is
        // switched on only if it is currently off.
        if (ConfigurationImpl.getAgeGateU13()) {
            AnalyticsImpl.setAgeGateU13()
        } else {
            // The Facebook SDK is optional; only touch it when it is on the classpath
            runCatching {
                Class.forName("com.facebook.FacebookSdk")
            }.onSuccess {
                if (!FacebookSdk.getAutoLogAppEventsEnabled()) {
                    FacebookSdk.setAutoLogAppEventsEnabled(true)
                }
                if (!FacebookSdk.getAdvertiserIDCollectionEnabled()) {
                    FacebookSdk.setAdvertiserIDCollectionEnabled(true)
                }
            }
        }
        AnalyticsImpl.setTransferReadyState(true)
        val analyticsId = com.prilerex.hivecore.Configuration.getAnalyticsId()
        AnalyticsImpl.initialize(HiveLifecycle.getAccount().did, analyticsId)
        PromotionImpl.initialize()
        // Push is initialized only when the age-gate check for HW_IDS_DEVICE_TOKEN is false, so a
        // gated device never gets push set up from this path.
        if (!ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
            PushImpl.initialize(null, HiveLifecycle.getRecentHiveAccount())
        }
    }

    /**
     * Runs the same analytics, promotion and push initialization as the end of onSetupFinished,
     * but without any age-gate checks, so push is always initialized here.
     */
    override fun onInitializeFinished() {
        AnalyticsImpl.setTransferReadyState(true)
        val analyticsId = com.prilerex.hivecore.Configuration.getAnalyticsId()
        AnalyticsImpl.initialize(HiveLifecycle.getAccount().did, analyticsId)
        PromotionImpl.initialize()
        PushImpl.initialize(null, HiveLifecycle.getRecentHiveAccount())
    }

    override fun onSignIn(hiveAccount: com.galvivo.standalone.HiveLifecycle.HiveAccount) {
        PushImpl.onLogin()
        PromotionImpl.setLoggedIn(true)
        PromotionImpl.requestNavigation()
        // Prefers vid and falls back to uid when vid is null or blank. For example, vid "" with
        // uid "42" gives "42". If both are blank, customUserId keeps its previous value.
        val userId = hiveAccount.vid.takeIf { it.isNullOrBlank().not() } ?: hiveAccount.uid.takeIf { it.isNullOrBlank().not() }
        if (userId != null) {
            AnalyticsImpl.customUserId = userId
        }
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.LOGIN)
        AnalyticsImpl.activateConCurrentUserLog()
        // Repayment reads the refund info itself and shows its screen only when refunds are owed.
        if (HiveActivity.isActivityInitialized()) Repayment(HiveActivity.recentActivity, hiveAccount).show {}
    }

    /**
     * Undoes the sign-in state: push logout, promotion logged-out, analytics user ID cleared and
     * concurrent-user logging stopped.
     */
    override fun onSignOut() {
        PushImpl.onLogout()
        PromotionImpl.setLoggedIn(false)
        AnalyticsImpl.customUserId = null
        AnalyticsImpl.deactivateConcurrentUserLog()
    }

    override fun onProcessUri(uri : String) {
        PromotionImpl.processURI(uri)
    }

    /**
     * Resets only the in-memory state of the two auth modules. Other modules keep their state.
     */
    override fun onReset() {
        AuthImpl.memoryReset()
        AuthV4Impl.memoryReset()
    }
}
