/*
 * Runs an SMS identity check on an auth-code screen labelled with the phone number. Resend
 * requests a code and stores the returned signature. Submitting a code verifies it against that
 * signature, so a verify reaches the network only after a signature came from the constructor or
 * from a send. The outcome and the signature go to the listener once.
 */
package com.galvivo.authv4.devicemanagement.serviceflow

import android.app.Activity
import android.os.Bundle
import com.prilerex.hivecore.HiveContext
import com.galvivo.authv4.devicemanagement.DeviceManagementNetwork
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.A4_VerifyIdentityAuthCodeUi
import com.galvivo.ui.devicemanagement.model.OnVerifyIdentityListener

internal class A4_VerifyIdentity(
    private val activity: Activity,
    private val account: HiveLifecycle.HiveAccount,
    private val phoneCode: String?,
    private val phoneNumber: String?,
    private val useApi: String,
    private var signature: String? = null,
    private val isSubscriptionGuide: Boolean = false,
    private var listener: ((Boolean, String?) -> Unit)?
) {
    val a4 = A4_VerifyIdentityAuthCodeUi(activity, "+$phoneCode $phoneNumber")

    /**
     * Passes the result with the current signature, then clears the listener so a later cancel or
     * close cannot report a second outcome.
     */
    fun callback(b: Boolean) {
        listener?.invoke(b, signature)
        listener = null
    }

    fun start() {
        a4.show(object : OnVerifyIdentityListener {
            override fun onResend() {
                // 재 전송 요청
                smsSend()
            }

            override fun onActive(summit: Bundle?) {
                smsVerify(summit?.getString("code"))
            }

            override fun onCancel() {
                callback(false)
                a4.finish()
            }

            override fun onClose() {
                callback(false)
                a4.finish()
            }
        })
    }

    private fun smsSend() {
        // Phone code and number are sent only in the subscription-guide flow; otherwise null is
        // passed for both.
        DeviceManagementNetwork.smsSend(account, if (isSubscriptionGuide) phoneCode else null, if (isSubscriptionGuide) phoneNumber else null, useApi) {
            if (it.isSuccess) {
                // Replaces any earlier signature, so later verifies use the one from the latest
                // send.
                signature = it.signature

                a4.setTimerReset()
            } else {
                // Known result codes map to fixed messages. Any other code shows a generic message
                // with the number appended, e.g. 3020 gives the message followed by " [3020]".
                when (it.resultCode) {
                    -1 -> a4.setError(true, HiveContext.resourceContext.getString(R.string.hive_device_management_163))
                    3005 -> a4.setError(true, HiveContext.resourceContext.getString(R.string.hive_device_management_170))
                    3014 -> a4.setError(true, HiveContext.resourceContext.getString(R.string.hive_device_management_183))
                    3015 -> a4.setError(true, HiveContext.resourceContext.getString(R.string.hive_device_management_182))
                    else -> a4.setError(true, HiveContext.resourceContext.getString(R.string.hive_device_management_130) + " [" + it.resultCode + "]")
                }
            }
        }
    }

    private fun smsVerify(code: String?) {
        // The local copy lets the mutable property be smart-cast to non-null below.
        val signature = signature

        // A missing code or signature shows the same message as a rejected code, without a network
        // call.
        if (code != null && signature != null) {
            DeviceManagementNetwork.smsVerify(account, signature, code) {
                if (it.isSuccess) {
                    callback(true)
                    a4.finish()
                } else {
                    when (it.resultCode) {
                        -1 -> a4.setError(true, HiveContext.resourceContext.getString(R.string.hive_device_management_163))
                        else -> a4.setError(true, HiveContext.resourceContext.getString(R.string.hive_device_management_120))
                    }
                }
            }
        } else
            a4.setError(true, HiveContext.resourceContext.getString(R.string.hive_device_management_120))
    }
}
