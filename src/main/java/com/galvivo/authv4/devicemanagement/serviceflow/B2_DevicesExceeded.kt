/*
 * Shows the guide for an account that already has too many devices. On the active button it hands
 * off to C1_DeviceManagementInfo with the device list and maximum count. Cancel and close report
 * false through a one-shot callback.
 */
package com.galvivo.authv4.devicemanagement.serviceflow

import android.app.Activity
import android.os.Bundle
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.devicemanagement.B2_DevicesExceededGuideUi
import com.galvivo.ui.devicemanagement.model.DeviceInfo
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener

class B2_DevicesExceeded(
    private val activity: Activity,
    private val account: HiveLifecycle.HiveAccount,
    private val phoneCode: String,
    private val phoneNumber: String,
    private val deviceInfoList: MutableList<DeviceInfo>,
    private val maxDeviceCount: Int,
    private var listener: ((success: Boolean) -> Unit)?
) {

    /**
     * Invokes the listener once and clears it, so repeated calls do nothing.
     */
    fun callback(success: Boolean) {
        listener?.invoke(success)
        listener = null
    }

    fun start() {
        val ui = B2_DevicesExceededGuideUi(activity)
        ui.show(object : OnBaseButtonListener {
            // The listener is passed on to C1 rather than invoked here, so C1 delivers the final
            // result for this flow.
            override fun onActive(summit: Bundle?) {
                // 기기 관리 정보 화면 출력 (C1_DeviceManagementInfo)
                C1_DeviceManagementInfo(
                    activity,
                    account,
                    phoneCode,
                    phoneNumber,
                    deviceInfoList,
                    maxDeviceCount,
                    listener
                ).start()
                ui.finish()
            }

            override fun onCancel() {
                callback(false)
                ui.finish()
            }

            override fun onClose() {
                callback(false)
                ui.finish()
            }
        })
    }
}
