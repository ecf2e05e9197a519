/*
 * Shows the service cancellation guide layout with no behavior beyond A0_BaseDeviceManagementUi.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity

import com.galvivo.ui.R

class C7_ServiceCancellationGuideUi(parentActivity: Activity):
    A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c7_service_cancellation_guide)
