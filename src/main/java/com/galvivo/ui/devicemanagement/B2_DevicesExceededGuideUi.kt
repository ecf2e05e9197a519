/*
 * Reuses the base device-management screen unchanged, supplying just its own layout resource.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import com.galvivo.ui.R

internal class B2_DevicesExceededGuideUi(
    parentActivity: Activity,
) : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_b2_devices_exceeded_guide)
