/*
 * Shows the verification code limit error guide layout, adding nothing to
 * A0_BaseDeviceManagementUi.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity

import com.galvivo.ui.R

class C3_VerificationCodeLimitErrorGuideUi(parentActivity: Activity):
    A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c3_verification_code_limit_error_guide)
