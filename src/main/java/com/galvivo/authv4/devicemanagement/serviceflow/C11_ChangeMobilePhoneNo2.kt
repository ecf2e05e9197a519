package com.galvivo.authv4.devicemanagement.serviceflow

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveContext
import com.prilerex.hivecore.startActivityCatching
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.authv4.devicemanagement.DeviceManagement
import com.galvivo.authv4.devicemanagement.DeviceManagementNetwork
import com.galvivo.base.Android
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.C11_ChangeMobilePhoneNo2Ui
import com.galvivo.ui.devicemanagement.C12_ChangeMobilePhoneNo3Ui
import com.galvivo.ui.devicemanagement.C14_ChangeMobilePhoneNoCompleteUi
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import com.galvivo.ui.devicemanagement.model.OnChangeMobilePhoneNo2Listener
import com.galvivo.ui.devicemanagement.model.OnChangeMobilePhoneNo3Listener

/**
 * Phone number change: the code sent to the current number is checked (C11), then a new number is
 * entered and checked by its own code (C12) and set for the player (C14). The listener gets true
 * when the number changed, false when the player went back to the device list (cancel) and null
 * when the player closed device management.
 */
internal class C11_ChangeMobilePhoneNo2(
    private val activity: Activity,
    private val account: HiveLifecycle.HiveAccount,
    phoneCode: String,
    phoneNumber: String,
    private var signature: String,
    private var listener: ((Boolean?) -> Unit)?
) {
    /**
     * Both screens show the current number in the form "+82 1012345678".
     */
    val c11 = C11_ChangeMobilePhoneNo2Ui(activity, "+$phoneCode $phoneNumber")
    val c12 = C12_ChangeMobilePhoneNo3Ui(activity, "+$phoneCode $phoneNumber")

    private var newPhoneCode: String? = null
    private var newPhoneNumber: String? = null
    private var newSignature: String? = null

    /**
     * The listener is dropped after the first call, so only the first outcome is reported and
     * later buttons report nothing.
     */
    fun callback(changed: Boolean?) {
        listener?.invoke(changed)
        listener = null
    }

    fun start() {
        c11.show(object : OnChangeMobilePhoneNo2Listener {
            override fun onResend() {
                // A resend replaces the signature that onActive verifies. The null code and number
                // mean the current number.
                DeviceManagementNetwork.smsSend(account, null, null, "device/modify-user") {
                    if (it.isSuccess) {
                        signature = it.signature
                        // The timer restarts only when a new code was sent.
                        c11.setTimerReset()
                    } else c11.setError(true, smsSendError(it.resultCode))
                }
            }

            override fun onContactCustomerSupport() {
                openUrl(UrlManager.WithHive.customerAsk)
            }

            override fun onActive(summit: Bundle?) {
                val code = summit?.getString("code")
                // A missing or blank code is rejected without a network call.
                if (code.isNullOrBlank()) return c11.setVerifyError(true)
                DeviceManagementNetwork.smsVerify(account, signature, code) {
                    // A network failure (-1) gets its own message. Other failures pass null and
                    // the screen's default verify error.
                    if (it.isSuccess) {
                        newPhone()
                        c11.finish()
                    } else c11.setVerifyError(true, if (it.resultCode == -1) string(R.string.hive_device_management_163) else null)
                }
            }

            override fun onCancel() {
                callback(false)
                c11.finish()
            }

            override fun onClose() {
                callback(null)
                c11.finish()
            }
        })
    }

    private fun newPhone() {
        c12.show(object : OnChangeMobilePhoneNo3Listener {
            override fun onSend(bundle: Bundle) {
                // The screen gives the code as listed, e.g. "+82"; the server takes "82"
                newPhoneCode = bundle.getString("phoneCode")?.removePrefix("+")
                // Kept in fields because deviceModifyUser in onActive needs the number that was
                // sent to.
                newPhoneNumber = bundle.getString("phoneNumber")
                DeviceManagementNetwork.smsSend(account, newPhoneCode, newPhoneNumber, "device/modify-user") {
                    if (it.isSuccess) {
                        // Set only on a successful send. onActive refuses to verify until one has
                        // succeeded.
                        newSignature = it.signature
                        c12.setSendError(false)
                    } else c12.setSendError(true, smsSendError(it.resultCode))
                }
            }

            override fun onMore() {
                // A blank company name falls back to the fixed, already URL-encoded path segment.
                openUrl("${UrlManager.Terms.deviceManagement}/${Configuration.company.ifBlank { null } ?: "Sample%20Studio"}")
            }

            override fun onActive(summit: Bundle?) {
                val code = summit?.getString("code")
                val signature = newSignature
                // A missing code or no successful send shows the error without a network call.
                if (code.isNullOrBlank() || signature == null) return c12.setChangeError(true, string(R.string.hive_device_management_120))
                DeviceManagementNetwork.smsVerify(account, signature, code) { verify ->
                    if (!verify.isSuccess) return@smsVerify c12.setChangeError(true, string(if (verify.resultCode == -1) R.string.hive_device_management_163 else R.string.hive_device_management_120))
                    // The new device name is the model, or "Android <OS version>" when the model
                    // is unknown.
                    val name = Android.deviceModel ?: "Android ${Android.OSVersion}"
                    // The new number, the signature of its verified code and this installation's
                    // key go together.
                    DeviceManagementNetwork.deviceModifyUser(account, newPhoneCode, newPhoneNumber, signature, DeviceManagement.key, name) {
                        if (it.isSuccess) {
                            complete()
                            c12.finish()
                        } else c12.setChangeError(true, string(R.string.hive_device_management_130) + " [${it.resultCode}]")
                    }
                }
            }

            override fun onCancel() {
                callback(false)
                c12.finish()
            }

            override fun onClose() {
                callback(null)
                c12.finish()
            }
        })
    }

    private fun complete() {
        val ui = C14_ChangeMobilePhoneNoCompleteUi(activity)
        // The number is changed already, so every button reports it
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
    }

    /**
     * -1, 3005, 3014 and 3015 have their own messages. Any other code gets the generic text with
     * the code, for example "... [3020]".
     */
    private fun smsSendError(resultCode: Int): String = when (resultCode) {
        -1 -> string(R.string.hive_device_management_163)
        3005 -> string(R.string.hive_device_management_170)
        3014 -> string(R.string.hive_device_management_183)
        3015 -> string(R.string.hive_device_management_182)
        else -> string(R.string.hive_device_management_130) + " [$resultCode]"
    }

    private fun string(resId: Int): String = HiveContext.resourceContext.getString(resId)

    private fun openUrl(url: String) {
        // NEW_TASK is set on the intent before it is started through startActivityCatching.
        activity.startActivityCatching(Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK })
    }
}
