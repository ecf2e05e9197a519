/*
 * Shows the change-name error guide and writes errorCodeText, wrapped in square brackets, into its
 * error code view; for example "E12" appears as "[E12]". The text is set after super.onCreate and
 * before refresh.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

import com.galvivo.ui.R

class C6_ChangeNameErrorGuideUi(parentActivity: Activity, private val errorCodeText: String):
    A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c6_change_name_error_guide) {

    private var errorCode: TextView? = null

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        errorCode = activity.findViewById<TextView>(R.id.hive_device_management_error_code).apply {
            text = "[${errorCodeText}]"
        }
        refresh()
    }
}
