/*
 * Shows the delete guide layout through A0_BaseDeviceManagementUi; its refresh only writes a debug
 * log line with tag.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity

import com.prilerex.hivecore.Logger
import com.galvivo.ui.R

class C2_DeleteGuideUi(parentActivity: Activity):
    A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c2_delete_guide) {
    override fun refresh() {
        Logger.d("[DeviceManagement] $tag - refresh()")
    }
}
