/*
 * Subscription guide screen that uses the base screen behaviour unchanged.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity

import com.galvivo.ui.R

class A1_SubscriptionGuideUi(parentActivity: Activity) : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_a1_subscription_guide) {
}
