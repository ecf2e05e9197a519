/*
 * Registers the current device after identity verification. A naming screen submits the chosen
 * name with the signature and device key. On success it stores the returned sequence and shows a
 * confirmation with today's date and the name; on failure it shows an error guide for the result
 * code. The first screen closes once the response arrives, whatever the outcome, and the listener
 * is invoked at most once through callback.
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
import com.prilerex.hivecore.HiveContext
import com.prilerex.hivecore.startActivityCatching
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.authv4.devicemanagement.DeviceManagement
import com.galvivo.authv4.devicemanagement.DeviceManagementNetwork
import com.galvivo.base.Android
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.A5_1_DeviceRegistrationUi
import com.galvivo.ui.devicemanagement.A5_2_RegistrationGuideUi
import com.galvivo.ui.devicemanagement.A6_ErrorGuideUi
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import com.galvivo.ui.devicemanagement.model.OnErrorGuideListener
import java.util.Date

internal class A5_DeviceRegistration(
    internal val activity: Activity,
    private val account: HiveLifecycle.HiveAccount,
    private val signature: String,
    private var listener: ((Boolean) -> Unit)?
) {
    /**
     * The device model, or an empty string when it is unknown, is the default name shown on the
     * naming screen.
     */
    val a5_1 = A5_1_DeviceRegistrationUi(activity, Android.deviceModel ?: "")

    fun callback(b: Boolean) {
        listener?.invoke(b)
        listener = null
    }

    fun start() {
        a5_1.show(object : OnBaseButtonListener {
            override fun onActive(summit: Bundle?) {
                // Falls back to the device model, then to an empty string, when the bundle carries
                // no name.
                val deviceName = summit?.getString("deviceName") ?: Android.deviceModel ?: ""

                DeviceManagementNetwork.deviceAdd(account, signature, DeviceManagement.key, deviceName) {
                    if (it.isSuccess) {
                        val seq = it.seq
                        // A blank sequence is stored as null rather than as an empty value.
                        DeviceManagement.mySeq = if (seq.isBlank()) null else seq

                        val date = DeviceManagement.getHiveLocaleDateFormat(HiveContext.resourceContext).format(Date())

                        val dateString = SpannableStringBuilder().apply {
                            val target = HiveContext.resourceContext.getString(R.string.hive_device_management_153_1, date)

                            append(target)
                            // Bolds everything except the last date.length characters, which is
                            // the template text when the date ends the string. For example, a
                            // 20-character string ending in a 10-character date bolds characters 0
                            // to 10.
                            setSpan(StyleSpan(Typeface.BOLD), 0, target.length - date.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }

                        val deviceNameString = SpannableStringBuilder().apply {
                            val target = HiveContext.resourceContext.getString(R.string.hive_device_management_154_1, deviceName)

                            append(target)
                            setSpan(StyleSpan(Typeface.BOLD), 0, target.length - deviceName.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }

                        val ui = A5_2_RegistrationGuideUi(activity, dateString, deviceNameString)

                        // Every button on the confirmation reports success, because deviceAdd has
                        // already succeeded at this point.
                        ui.show(object : OnBaseButtonListener {
                            override fun onActive(summit: Bundle?) {
                                callback(true)
                                ui.finish()
                            }

                            override fun onCancel() {
                                callback(true)
                                ui.finish()
                            }

                            override fun onClose() {
                                callback(true)
                                ui.finish()
                            }
                        })
                    } else
                        error(it.resultCode.toString()) { result -> callback(result) }

                    // Runs after both branches, so the naming screen closes while the confirmation
                    // or the error guide is shown.
                    a5_1.finish()
                }
            }

            override fun onCancel() {
                callback(false)
                a5_1.finish()
            }

            override fun onClose() {
                callback(false)
                a5_1.finish()
            }
        })
    }

    /**
     * Shows the guide for the result code as text and forwards the choice: active and cancel
     * report true, close reports false.
     */
    fun error(errorCode: String, listener: (Boolean) -> Unit) {
        val ui = A6_ErrorGuideUi(activity, errorCode)

        ui.show(object : OnErrorGuideListener {
            override fun onActive(summit: Bundle?) {
                listener(true)
                ui.finish()
            }

            override fun onCancel() {
                listener(true)
                ui.finish()
            }

            override fun onClose() {
                listener(false)
                ui.finish()
            }

            override fun onContactCustomerSupport() {
                // Opens the customer support page in whatever app handles ACTION_VIEW, as a new
                // task. It leaves the guide open and does not invoke the listener, so the user can
                // still pick another button afterwards.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(UrlManager.WithHive.customerAsk))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                activity.startActivityCatching(intent)
            }
        })
    }
}
