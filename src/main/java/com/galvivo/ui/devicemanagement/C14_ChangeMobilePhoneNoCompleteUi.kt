/*
 * Phone-number-change completion screen that only inflates its layout through the base class.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity

import com.galvivo.ui.R

class C14_ChangeMobilePhoneNoCompleteUi(parentActivity: Activity) : A0_BaseDeviceManagementUi(
    parentActivity = parentActivity,
    resId = R.layout.hive_device_management_c14_change_mobile_phone_no_complete
){}
