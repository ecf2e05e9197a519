/*
 * Last-delete guide screen that only inflates its layout through the base class.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity

import com.galvivo.ui.R

class C15_LastDeleteGuideUi(parentActivity: Activity) : A0_BaseDeviceManagementUi(
    parentActivity = parentActivity,
    resId = R.layout.hive_device_management_c15_last_delete_guide
){}
