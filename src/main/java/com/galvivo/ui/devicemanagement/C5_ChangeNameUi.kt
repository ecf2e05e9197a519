/*
 * Shows a name-edit screen whose input is prefilled with presentName. A text watcher keeps
 * isActive in step with whether the input holds non-blank text and calls refresh only when that
 * changes. onActive sends the typed name to the listener in a Bundle, or cancels when it is
 * unchanged.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import com.prilerex.hivecore.Logger
import com.galvivo.ui.R

class C5_ChangeNameUi(parentActivity: Activity, private val presentName: String): A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c5_change_name) {
    /**
     * An unchanged name reports onCancel instead of onActive, so the listener never receives the
     * present name back.
     */
    override fun onActive() {
        val changedName = inputButton?.text.toString()
        if(changedName == presentName) {
            Logger.w("[$tag] onActive, input name == present name")
            listener?.onCancel()
            return
        }
        val arg = Bundle().apply { putString("deviceName", changedName) }
        // Posted to the main looper, so the listener runs later on the main thread.
        Handler(Looper.getMainLooper()).post{ listener?.onActive(arg) }
    }

    private var inputButton: EditText? = null

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        inputButton = (activity.findViewById<EditText>(R.id.hive_device_management_button_input)).apply {
            // The prefill happens before the watcher is attached, so it does not fire
            // afterTextChanged.
            setText(presentName)

            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    val isNotBlank = s?.isNotBlank() == true
                    // Typing "ab" after "a" keeps isNotBlank true and skips refresh; clearing to "
                    // " flips it to false.
                    if (isActive != isNotBlank){
                        isActive = isNotBlank
                        refresh()
                    }
                }
            })
        }

        refresh()
    }
}
