/*
 * Collects a device name on a text field prefilled with a default name and passes it to the
 * listener when the user goes on. A text watcher switches isActive whenever the field turns blank
 * or non-blank and refreshes, so the base screen can follow the input state.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

import com.galvivo.ui.R

/**
 * 「A-5-1. デバイス登録_デバイス名」画面クラス
 */
internal class A5_1_DeviceRegistrationUi(parentActivity: Activity,
                                         private val defaultDeviceName: String
)
    : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_a5_1_device_registration) {


    private var inputButton: EditText? = null

    override fun onActive() {
        val bundle = Bundle()
        // The name is sent under the key "deviceName".
        bundle.putString("deviceName", inputButton?.text.toString() )

        //  [次へ] ボタン選択時の処理
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            listener?.onActive(bundle)
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        // Input button
        inputButton = (activity.findViewById<View>(R.id.hive_device_management_button_input) as EditText).apply {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }

                override fun afterTextChanged(s: Editable?) {
                    val isActive = s?.isNotBlank() == true

                    // Refreshes only when the blank or non-blank state changes.
                    if (this@A5_1_DeviceRegistrationUi.isActive != isActive) {
                        this@A5_1_DeviceRegistrationUi.isActive = isActive
                        this@A5_1_DeviceRegistrationUi.refresh()
                    }
                }
            })

            // Filled after the watcher is attached, so a non-blank default name sets isActive to
            // true right away.
            setText(defaultDeviceName)
        }

        refresh()
    }
}
