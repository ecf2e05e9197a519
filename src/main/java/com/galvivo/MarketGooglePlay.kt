/*
 * Google Play version of the market provider, built on Google Play services. It reads the
 * advertising ID on a background thread and stores the ID and limit-ad-tracking flag in two
 * fields. It also checks whether Play services is usable, optionally showing the resolution
 * dialog, and installs the security provider on old API levels. The two getters return only what
 * the worker thread last stored.
 */
package com.galvivo

import android.app.Activity
import android.content.Context
import android.os.Build
import com.prilerex.hivecore.Logger
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.security.ProviderInstaller
import com.galvivo.base.Android
import com.galvivo.base.MarketProviderAdapter

class MarketGooglePlay : MarketProviderAdapter(MarketProviderAdapter.ProviderType.GOOGLE_PLAY) {
    /**
     * Null until the worker thread in getAdvertisingClientInfo succeeds; the flag below starts as
     * false.
     */
    var AdvertisingId: String? = null
    var IsLimitAdTracking: Boolean? = false

    override fun getAdvertisingClientInfo(context: Context, callback: (String?, Boolean?) -> Unit) {
        try {
            // getAdvertisingIdInfo blocks and may not run on the main thread, so the callback
            // fires on this new thread, not the caller's.
            val advertisingThread = Thread {
                try {
                    val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    AdvertisingId = adInfo.id
                    IsLimitAdTracking = adInfo.isLimitAdTrackingEnabled
                    callback(adInfo.id, adInfo.isLimitAdTrackingEnabled)
                } catch (e: Exception) {
                    // On failure the callback is never called, and the cached fields keep their
                    // old values.
                    Logger.w("MarketGooglePlay, getAdvertisingIdInfo exception : $e")
                }
            }
            advertisingThread.start()
        } catch (e: Throwable) {
        }
    }

    /**
     * The context is unused; this returns the cached value, null before the first successful
     * fetch.
     */
    fun getAdvertisingId(context: Context): String? {
        return AdvertisingId
    }

    fun getIsLimitAdTracking(context: Context): Boolean? {
        return IsLimitAdTracking
    }

    override fun isServicesAvailable(context: Context, show: Boolean): Boolean = try {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val resultId = googleApiAvailability.isGooglePlayServicesAvailable(context)

        Logger.i(Android.TAG, "isGooglePlayServicesAvailable : ${googleApiAvailability.getErrorString(resultId)}")

        when (resultId) {
            ConnectionResult.SUCCESS -> {
                true
            }
            // Only these codes can lead to a dialog; any other failure code returns false without
            // one.
            ConnectionResult.SERVICE_MISSING,
            ConnectionResult.SERVICE_UPDATING,
            ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED,
            ConnectionResult.SERVICE_DISABLED,
            ConnectionResult.SERVICE_INVALID -> {
                if (show) {
                    // Use the context itself if it is an Activity, else HiveActivity's most recent
                    // one; with neither, no dialog is shown.
                    val activity: Activity? = if (context is Activity) {
                        context
                    } else if (HiveActivity.isActivityInitialized()) {
                        HiveActivity.getRecentActivity()
                    } else {
                        null
                    }

                    activity?.run {
                        googleApiAvailability.getErrorDialog(this, resultId, 11442)?.show()
                    }
                }
                false
            }
            else -> false
        }
    } catch (e: NoClassDefFoundError) {
        false
    } catch (e: Exception) {
        false
    }

    override fun installProvider(context: Context) {
        // Runs only below API 21, and any failure is ignored.
        if (Build.VERSION.SDK_INT < 21) {
            try {
                ProviderInstaller.installIfNeeded(context)
            } catch (e: Exception) {
            }
        }
    }
}
