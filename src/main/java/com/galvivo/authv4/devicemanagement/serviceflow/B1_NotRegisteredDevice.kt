/*
 * Drives the flow for registering the current device. A guide screen asks the user to start, then
 * an SMS request for "device/add" is sent, and A4_VerifyIdentity checks the code. If that yields a
 * signature, the device is added through DeviceManagementNetwork and a completion screen shows the
 * date and device name. Every exit path, including failures and closed dialogs, ends by calling
 * callback, which passes the result to the listener once and then drops it. The b1 guide is
 * finished as soon as the SMS response arrives, whichever branch follows.
 */
package com.galvivo.authv4.devicemanagement.serviceflow

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import com.prilerex.hivecore.HiveContext
import com.prilerex.hivecore.startActivityCatching
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.authv4.devicemanagement.DeviceManagement
import com.galvivo.authv4.devicemanagement.DeviceManagementNetwork
import com.galvivo.base.Android
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.A5_2_RegistrationGuideUi
import com.galvivo.ui.devicemanagement.A6_ErrorGuideUi
import com.galvivo.ui.devicemanagement.B1_NotRegisteredGuideUi
import com.galvivo.ui.devicemanagement.B3_VerificationCodeLimitErrorGuideUi
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import com.galvivo.ui.devicemanagement.model.OnErrorGuideListener
import java.util.Date

internal class B1_NotRegisteredDevice(
    private val activity: Activity,
    private val account: HiveLifecycle.HiveAccount,
    private val phoneCode: String,
    private val phoneNumber: String,
    private var listener: ((success: Boolean) -> Unit)?
) {
    /**
     * Held as a field so both start and the SMS response handler can finish the same guide screen.
     */
    val b1 = B1_NotRegisteredGuideUi(activity)

    /**
     * Delivers the result at most once: the listener is cleared after the first call, so a later
     * button press or error path cannot report a second outcome.
     */
    fun callback(success: Boolean) {
        listener?.invoke(success)
        listener = null
    }

    fun start() {
        b1.show(object : OnBaseButtonListener {
            // Only the active button moves the flow on; cancel and close both report false and end
            // it.
            override fun onActive(summit: Bundle?) {
                // 본인 인증 요청(A4_VerifyIdentity)
                smsSend()
            }

            override fun onCancel() {
                callback(false)
                b1.finish()
            }

            override fun onClose() {
                callback(false)
                b1.finish()
            }
        })
    }

    private fun smsSend() {
        // The response carries the signature that A4_VerifyIdentity needs, and on failure its
        // result code picks which error screen is shown.
        DeviceManagementNetwork.smsSend(account, null, null, "device/add") { sendResponse ->
            if (sendResponse.isSuccess) {
                // The final false argument is passed unchanged to A4_VerifyIdentity; its callback
                // must return success with a non-null signature before the device can be added.
                A4_VerifyIdentity(
                    activity,
                    account,
                    phoneCode,
                    phoneNumber,
                    "device/add",
                    sendResponse.signature,
                    false
                ) { success, signature ->
                    if (success && signature != null) {
                        // Falls back to "Android " plus the OS version when the model is null,
                        // e.g. an OSVersion of "13" gives "Android 13".
                        val deviceName = Android.deviceModel ?: "Android " + Android.OSVersion
                        DeviceManagementNetwork.deviceAdd(
                            account,
                            signature,
                            DeviceManagement.key,
                            deviceName
                        ) { deviceAddResponse ->
                            if (deviceAddResponse.isSuccess) {
                                // A blank seq from the response is stored as null rather than as
                                // an empty or whitespace string.
                                DeviceManagement.mySeq = deviceAddResponse.seq.ifBlank { null }

                                val nowDate = DeviceManagement.getHiveLocaleDateFormat(HiveContext.resourceContext).format(Date())
                                val nowDateSpannable = SpannableStringBuilder().apply {
                                    val str = HiveContext.resourceContext.getString(R.string.hive_device_management_153_1, nowDate)
                                    append(str)
                                    // Bolds every character except the last nowDate.length ones,
                                    // so only the text before a trailing date is bold; e.g. a
                                    // 30-character string with a 10-character date gets characters
                                    // 0 to 19 bold.
                                    setSpan(StyleSpan(Typeface.BOLD), 0, str.length - nowDate.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                }

                                val name = deviceName
                                val nameSpannable = SpannableStringBuilder().apply {
                                    val str = HiveContext.resourceContext.getString(R.string.hive_device_management_154_1, name)
                                    append(str)
                                    // Same split as the date line: the name is expected at the end
                                    // of the string, and only the text before it is bold.
                                    setSpan(StyleSpan(Typeface.BOLD), 0, str.length - name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                }
                                // 기기 등록 완료 화면 출력 (A5_2_RegistrationGuideUi)
                                val ui = A5_2_RegistrationGuideUi(activity, nowDateSpannable, nameSpannable)
                                // All three buttons report true, because the device is already
                                // registered by the time this screen appears.
                                ui.show(object : OnBaseButtonListener {
                                    override fun onActive(summit: Bundle?) {
                                        // 기기 등록 완료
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
                            } else {
                                // 기기 등록 실패 (에러 가이드 출력)
                                error(deviceAddResponse.resultCode.toString()) { callback(false) }
                            }
                        }
                    } else {
                        // Reached when verification fails or ends without a signature, so no
                        // device is added.
                        callback(false)
                    }
                }.start()
                // Closes the B1 guide right after A4_VerifyIdentity starts, without waiting for
                // its outcome; the rest of the flow runs in the A4 callback.
                b1.finish()
            } else {
                // 본인 인증 과정에서 에러 발생 (에러 가이드 출력)
                if (sendResponse.resultCode == 3005) {
                    // Result code 3005 gets its own guide screen instead of the generic error
                    // guide, and any button there reports false.
                    val ui = B3_VerificationCodeLimitErrorGuideUi(activity)
                    ui.show(object : OnBaseButtonListener {
                        override fun onActive(summit: Bundle?) {
                            callback(false)
                            ui.finish()
                        }

                        override fun onCancel() {
                            callback(false)
                            ui.finish()
                        }

                        override fun onClose() {
                            callback(false)
                            ui.finish()
                        }
                    })
                } else {
                    // Any other failure code is shown through error; the lambda ignores the button
                    // result and always reports false.
                    error(sendResponse.resultCode.toString()) { callback(false) }
                }
                // The B1 guide is closed on the failure branch too, after the error screen has
                // been shown.
                b1.finish()
            }
        }
    }

    /**
     * Shows the generic error guide for errorCode. Confirm and cancel pass true to listener, and
     * close passes false. The customer support button opens a page without calling listener or
     * finishing the screen.
     */
    fun error(errorCode: String, listener: (success: Boolean) -> Unit) {
        val ui = A6_ErrorGuideUi(activity, errorCode)
        ui.show(object : OnErrorGuideListener {
            override fun onActive(summit: Bundle?) {
                // 확인 클릭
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
                // 고객센터 Web 페이지 열기
                Intent(Intent.ACTION_VIEW, Uri.parse(UrlManager.WithHive.customerAsk)).apply {
                    // Sets the new-task flag on the view intent before handing it to
                    // startActivityCatching; the error guide stays open afterwards.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    activity.startActivityCatching(this)
                }
            }
        })
    }
}
