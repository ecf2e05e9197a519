/*
 * Runs a device-registration flow as a chain of screens: a guide, a consent screen, then phone
 * entry. The entered phone code and number are stored in fields and used to send an SMS. On
 * success, identity is verified with the returned signature, then the device is registered under
 * the account. The flow ends with a success or failure screen. Each screen's handler shows the
 * next screen before finishing the current one. Every exit path reports through callback, which
 * delivers only the first result.
 */
package com.galvivo.authv4.devicemanagement.serviceflow

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveContext
import com.prilerex.hivecore.startActivityCatching
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.authv4.devicemanagement.DeviceManagement
import com.galvivo.authv4.devicemanagement.DeviceManagementNetwork
import com.galvivo.base.Android
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.A1_SubscriptionGuideUi
import com.galvivo.ui.devicemanagement.A2_CollectionPersonalInformationUi
import com.galvivo.ui.devicemanagement.A3_VerifyIdentityUi
import com.galvivo.ui.devicemanagement.A5_2_RegistrationGuideUi
import com.galvivo.ui.devicemanagement.A6_ErrorGuideUi
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import com.galvivo.ui.devicemanagement.model.OnErrorGuideListener
import com.galvivo.ui.devicemanagement.model.OnPersonalInfoListener
import java.util.Date

class A1_SubscriptionGuide(internal val activity: Activity, internal val account: HiveLifecycle.HiveAccount, private var listener: ((Boolean) -> Unit)?) {
  /**
   * Written by the phone screen's submit handler and read by smsSend, so they must be set before
   * smsSend runs; a retry overwrites them.
   */
  internal var inputPhoneCode: String? = null
  internal var inputPhoneNumber: String? = null

  val a1 = A1_SubscriptionGuideUi(activity)

  val a2 = A2_CollectionPersonalInformationUi(activity)

  // Collects the phone code and number, then sends the verification SMS
  val a3 = A3_VerifyIdentityUi(activity)

  /**
   * Nulls the listener after invoking it, so only the first result reaches the caller and later
   * calls from other screens do nothing.
   */
  fun callback(b: Boolean) {
    this.listener?.invoke(b)
    this.listener = null
  }

  fun start() {
    a1.show(object : OnBaseButtonListener {
      override fun onCancel() {
        callback(false)
        a1.finish()
      }

      override fun onClose() {
        callback(false)
        a1.finish()
      }

      override fun onActive(summit: Bundle?) {
        a2.show(object : OnPersonalInfoListener {
          override fun onClose() {
            callback(false)
            a2.finish()
          }

          override fun onMore() {
            // Web link.
            val accessUrl: String = "${UrlManager.Terms.deviceManagement}/${Configuration.company.ifBlank { null } ?: "Sample%20Studio"}"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(accessUrl)).apply { this.flags = Intent.FLAG_ACTIVITY_NEW_TASK }
            activity.startActivityCatching(intent)
          }

          override fun onCancel() {
            callback(false)
            a2.finish()
          }

          override fun onActive(summit: Bundle?) {
            a3.show(object : OnBaseButtonListener {
              override fun onCancel() {
                callback(false)
                a3.finish()
              }

              override fun onClose() {
                callback(false)
                a3.finish()
              }

              override fun onActive(summit: Bundle?) {
                // Strips one leading plus, so "+1" is stored as "1"; a missing bundle or key
                // leaves null.
                inputPhoneCode = summit?.getString("phoneCode")?.removePrefix("+")
                inputPhoneNumber = summit?.getString("phoneNumber")
                smsSend()
              }
            })
            // The consent screen is finished only after the phone screen has been asked to show.
            // The guide screen is closed the same way below.
            a2.finish()
          }
        })
        a1.finish()
      }
    })
  }

  internal fun smsSend() {
    DeviceManagementNetwork.smsSend(account, inputPhoneCode, inputPhoneNumber, "device/set-user") { response ->
      when (response.isSuccess) {
        true -> {
          // The same purpose string given to smsSend is passed here along with the signature from
          // the SMS response; the next step is decided by this lambda's result.
          A4_VerifyIdentity(activity, account, inputPhoneCode, inputPhoneNumber, "device/set-user", response.signature, true) { success, signature ->
            when {
              // Registration needs both a success flag and a non-null signature; any other outcome
              // ends the flow as failed.
              success && signature != null -> {
                // Falls back to the OS version when no model is known, e.g. a null model with
                // OSVersion "14" gives "Android 14".
                val name = Android.deviceModel ?: "Android ${Android.OSVersion}"
                DeviceManagementNetwork.deviceSetUser(account, inputPhoneCode, inputPhoneNumber, signature, DeviceManagement.key, name) { deviceSetUserResponse ->
                  when (deviceSetUserResponse.isSuccess) {
                    true -> {
                      // A blank seq from the server is stored as null rather than as an empty
                      // string.
                      DeviceManagement.mySeq = deviceSetUserResponse.seq.ifBlank { null }

                      val date = DeviceManagement.getHiveLocaleDateFormat(HiveContext.resourceContext).format(Date())
                      val title = SpannableStringBuilder().apply {
                        val text: String = HiveContext.resourceContext.getString(R.string.hive_device_management_153_1, date)
                        this.append(text)
                        // Bolds everything before the date, which assumes the formatted string
                        // ends with the date. For a 30-character text with a 10-character date,
                        // characters 0 to 19 are bold.
                        this.setSpan(StyleSpan(Typeface.BOLD), 0, text.length - date.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                      }
                      val message = SpannableStringBuilder().apply {
                        val text: String = HiveContext.resourceContext.getString(R.string.hive_device_management_154_1, name)
                        this.append(text)
                        // Same rule as the title: the device name must end the message for the
                        // bold range to stop right before it.
                        this.setSpan(StyleSpan(Typeface.BOLD), 0, text.length - name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                      }
                      val registrationGuideUi = A5_2_RegistrationGuideUi(activity, title, message)
                      // Registration has already succeeded here, so every button reports true.
                      registrationGuideUi.show(object : OnBaseButtonListener {
                        override fun onCancel() {
                          callback(true)
                          registrationGuideUi.finish()
                        }

                        override fun onClose() {
                          callback(true)
                          registrationGuideUi.finish()
                        }

                        override fun onActive(summit: Bundle?) {
                          callback(true)
                          registrationGuideUi.finish()
                        }
                      })
                    }

                    else -> {
                      // The error screen passes false for close and true for retry, but this
                      // lambda ignores the flag, so either choice ends the flow as failed.
                      error(deviceSetUserResponse.resultCode.toString()) {
                        callback(false)
                      }
                    }
                  }
                }
              }

              else -> {
                callback(false)
              }
            }
          }.start()
          // The phone screen closes only after a successful send. On failure it stays open with an
          // error, and submitting again calls smsSend again.
          a3.finish()
        }

        else -> {
          // Known result codes map to specific messages. Any other code gets a generic message
          // with the code appended, e.g. 4001 shows the message followed by " [4001]".
          when (response.resultCode) {
            -1 -> a3.setError(true, HiveContext.resourceContext.getString(R.string.hive_device_management_163))
            3005 -> a3.setError(true, HiveContext.resourceContext.getString(R.string.hive_device_management_170))
            3014 -> a3.setError(true, HiveContext.resourceContext.getString(R.string.hive_device_management_183))
            3015 -> a3.setError(true, HiveContext.resourceContext.getString(R.string.hive_device_management_182))
            else -> a3.setError(true, HiveContext.resourceContext.getString(R.string.hive_device_management_130) + " [${response.resultCode}]")
          }
        }
      }
    }
  }

  /**
   * Shows an error screen for the given code and reports the user's choice to listener: false for
   * close, true for either retry button.
   */
  fun error(errorCode: String, listener: (Boolean) -> Unit) {
    val errorGuideUi = A6_ErrorGuideUi(activity, errorCode)
    errorGuideUi.show(object : OnErrorGuideListener {
      override fun onClose() {
        // close
        listener(false)
        errorGuideUi.finish()
      }

      override fun onCancel() {
        // Retry
        listener(true)
        errorGuideUi.finish()
      }

      override fun onActive(summit: Bundle?) {
        // Retry
        listener(true)
        errorGuideUi.finish()
      }

      // Opens the support page without calling listener or finishing, so the error screen stays up
      // for another choice.
      override fun onContactCustomerSupport() {
        // Open Contact us
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(UrlManager.WithHive.customerAsk)).apply { this.flags = Intent.FLAG_ACTIVITY_NEW_TASK }
        activity.startActivityCatching(intent)
      }
    })
  }
}
