/*
 * Shows a registration-complete screen that displays the registration date and device name, both
 * passed in as styled text. There is no input on this screen; onCreate fills the two labels and
 * then refreshes.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.TextView

import com.galvivo.ui.R

/**
 * 「A-5-2. デバイス登録完了」画面クラス
 */
internal class A5_2_RegistrationGuideUi(parentActivity: Activity,
                                  private val dateOfRegistrationText: SpannableStringBuilder,
                                  private val deviceNameText: SpannableStringBuilder)
    : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_a5_2_registration_guide) {

    private var dateOfRegistration: TextView? = null
    private var registeredDeviceName: TextView? = null

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        // 登録日時
        dateOfRegistration = (activity.findViewById<View>(R.id.hive_device_management_date_of_registration_content) as TextView).apply {
            // A SpannableStringBuilder is set as the text, so any styling spans in it are shown.
            text = dateOfRegistrationText
        }

        // デバイス名
        registeredDeviceName = (activity.findViewById<View>(R.id.hive_device_management_registered_device_name_content) as TextView).apply {
            text = deviceNameText
        }

        refresh()
    }
}
