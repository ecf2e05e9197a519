/*
 * Shows an already masked phone number on a device-management screen. When the screen becomes
 * active, it hands the same string to the listener under the key "blindPhoneNumber".
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.galvivo.ui.R

internal class C10_ChangeMobilePhoneNo1Ui(
    parentActivity: Activity,
    private val hiddenPhoneNumberText: String,
) : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c10_change_mobile_phone_no_1) {

    private var phoneNumber: TextView? = null

    override fun onActive() {

        // The number is passed as given, without further masking, so the listener must read this
        // exact key.
        Bundle().apply {
            putString("blindPhoneNumber", hiddenPhoneNumberText)
        }.also { bundle ->

            Handler(Looper.getMainLooper()).post {
                // The listener is called on the main thread after the current call returns; with
                // no listener set, the bundle is dropped.
                listener?.onActive(bundle)
            }

        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        phoneNumber = (activity.findViewById(R.id.hive_device_management_phone_number) as TextView).apply {
            text = hiddenPhoneNumberText
        }

        refresh()
    }

}
