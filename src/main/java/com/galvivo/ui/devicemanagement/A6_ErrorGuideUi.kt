/*
 * Shows an error-guide screen that prints the given error code in brackets and offers a
 * customer-support action. Callers use the show overload that takes an OnErrorGuideListener. The
 * support view forwards to onContactCustomerSupport, which posts the callback to that listener on
 * the main thread.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.prilerex.hivecore.Logger
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import com.galvivo.ui.devicemanagement.model.OnErrorGuideListener
import com.galvivo.ui.effect.setVisibleEffect

internal class A6_ErrorGuideUi(
    parentActivity: Activity,
    private val errorCodeText: String,
) : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_a6_error_guide) {

    private var errorCode: TextView? = null
    private var customerSupport: TextView? = null

    fun show(listener: OnErrorGuideListener?) {
        super.show(listener)
    }

    /**
     * This override is empty, so showing the screen with only a base listener does nothing; the
     * typed overload above calls the parent show instead.
     */
    @Deprecated("Override function", ReplaceWith("show(listener: OnErrorGuideListener?)"))
    override fun show(listener: OnBaseButtonListener?) {
        // Override function
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        errorCode = (activity.findViewById(R.id.hive_device_management_error_code) as TextView).apply {
            // An errorCodeText of 1001 is shown as [1001].
            text = "[${errorCodeText}]"
        }

        customerSupport = (activity.findViewById(R.id.hive_device_management_contact_customer_support) as TextView).apply {
            setVisibleEffect(1.0f, 0.8f) {
                Logger.d("[DeviceManagement] $tag - customerSupport()")
                onContactCustomerSupport()
            }
        }

        refresh()
    }

    fun onContactCustomerSupport() {
        // The safe cast drops the call when the listener is null or is not an
        // OnErrorGuideListener.
        Handler(Looper.getMainLooper()).post {
            (listener as? OnErrorGuideListener)?.onContactCustomerSupport()
        }
    }

}
