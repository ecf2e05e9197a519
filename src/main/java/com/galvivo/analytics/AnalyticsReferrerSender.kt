/*
 * Supplies the install referrer stored in properties and fetches a fresh one from the Play Install
 * Referrer API. sendToThirdParty forwards the stored referrer to AnalyticsImpl as a synthetic
 * install-referrer intent, then persists a flag so the forward happens once.
 * playServiceReferrerStart checks that the referrer library is on the classpath and Play services
 * are available before connecting, and passes null to listener on the failure paths it handles.
 */
package com.galvivo.analytics

import android.content.Context
import android.content.Intent
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property

object AnalyticsReferrerSender {

  /**
   * 리퍼러 정보를 반환합니다.
   */
  val referrer: String?
    get() = Property.INSTANCE.getValue("auth.referrer")

  //-------------------------------------------------------

  internal fun sendToThirdParty(context: Context) {
    LoggerImpl.i("[AnalyticsReferrerSender] send")

    // Only the exact value "false" triggers a send; an unset property or "true" skips it.
    val isSet = Property.INSTANCE.getValue("auth.is_sent_referrer_to_third_party") == "false"
    if (isSet) {
      LoggerImpl.i("[AnalyticsReferrerSender] Send Referrer to 3rd-party tracking module")

      val refIntent = Intent()
      refIntent.run {
        action = "com.android.vending.INSTALL_REFERRER"
        putExtra("referrer", referrer)
      }
      AnalyticsImpl.onReferrerReceive(context, refIntent)
      // The flag is set and written after onReferrerReceive returns, so an exception there leaves
      // it "false" for the next call.
      Property.INSTANCE.run {
        setValue("auth.is_sent_referrer_to_third_party", "true")
        writeProperties()
      }
    }
  }

  fun playServiceReferrerStart(context: Context, listener: (state: String?) -> Unit) {
    val isExistInstallReferrerClient = try {
      // Loading the class by name first keeps a missing referrer library from failing later when
      // InstallReferrerClient is touched.
      Class.forName("com.android.installreferrer.api.InstallReferrerClient")
      true
    } catch (e: Exception) {
      LoggerImpl.w("playServiceReferrerStart Exception: $e")
      false
    }

    LoggerImpl.d("[AnalyticsReferrerSender] isExistInstallReferrerClient($isExistInstallReferrerClient)")

    val isGooglePlayServicesAvailable = Android.isGooglePlayServicesAvailable(context)
    LoggerImpl.d("[AnalyticsReferrerSender] isGooglePlayServicesAvailable($isGooglePlayServicesAvailable)")

    if (isExistInstallReferrerClient && isGooglePlayServicesAvailable) {
      try {
        val referrerClient = InstallReferrerClient.newBuilder(context).build()
        referrerClient.startConnection(object : InstallReferrerStateListener {
          override fun onInstallReferrerSetupFinished(responseCode: Int) {
            var installReferrer: String? = null
            if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
              try {
                installReferrer = referrerClient.installReferrer.installReferrer
              } catch (e: Exception) {
                LoggerImpl.w("[AnalyticsReferrerSender] getInstallReferrer Exception: $e")
              }
            }
            // The connection is closed before listener runs; non-OK codes and a failed read both
            // pass null.
            referrerClient.endConnection()
            listener(installReferrer)
          }

          // A disconnect does nothing, so listener is not called on this path.
          override fun onInstallReferrerServiceDisconnected() {
          }
        })
      } catch (e: Exception) {
        LoggerImpl.w("[AnalyticsReferrerSender] InstallReferrerClient Exception: $e")
        listener(null)
      }
    } else {
      LoggerImpl.w("[AnalyticsReferrerSender] google service not available")
      listener(null)
    }
  }

}
