package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import com.prilerex.hivecore.Logger
import com.galvivo.ui.R

/**
 * "A-3. Verify identity" screen: the player picks the country code and enters the phone number to
 * receive a verification code. The active button hands "phoneCode" (as listed, e.g. "+82") and
 * "phoneNumber" to the listener; a failed send is shown with setError.
 */
class A3_VerifyIdentityUi(parentActivity: Activity) :
    A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_a3_verify_identity) {

    private var spinner: Spinner? = null
    private var inputPhoneNumber: EditText? = null
    private var errorMessage: TextView? = null
    private var isError = false
    private var message: String? = null

    override fun refresh() {
        // The base refresh runs first, then the error line is updated.
        super.refresh()

        if (isShowing) {
            launchActivity?.runOnUiThread {
                // With no message set, the generic error string is used.
                errorMessage?.text = message ?: launchActivity?.getString(R.string.hive_device_management_130)
                // The error line is hidden whenever isError is false, whatever message is set.
                errorMessage?.visibility = if (isError) View.VISIBLE else View.GONE
            }
        } else {
            Logger.d("[$tag] refresh, is not showing")
        }
    }

    fun setError(isError: Boolean, message: String? = null) {
        // Both values are replaced, so omitting message goes back to the generic error string.
        Logger.w("[$tag] setError($isError, $message)")
        this.isError = isError
        this.message = message
        refresh()
    }

    override fun onActive() {
        // Read now, so the bundle holds what was on screen at the tap, not at the time the
        // listener runs.
        val bundle = Bundle().apply {
            putString("phoneCode", spinner?.selectedItem.toString())
            putString("phoneNumber", inputPhoneNumber?.text.toString())
        }
        // A new attempt hides the previous error until setError reports again.
        isError = false
        refresh()

        // Posted, so the listener runs on the main thread after this tap is handled.
        Handler(Looper.getMainLooper()).post {
            listener?.onActive(bundle)
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        spinner = (activity.findViewById<View>(R.id.hive_device_management_phone_code_spinner) as Spinner).apply {
            adapter = ArrayAdapter.createFromResource(activity, R.array.phone_code_array, R.layout.hive_device_management_a3_spinner_item)
            // The first entry of phone_code_array is the default country code.
            setSelection(0)
        }

        inputPhoneNumber = (activity.findViewById<View>(R.id.hive_device_management_button_input) as EditText).apply {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    // Input of only spaces keeps the button disabled.
                    val isActive = s?.isNotBlank() == true
                    // Refreshes only when the state flips, not on every keystroke.
                    if (this@A3_VerifyIdentityUi.isActive != isActive) {
                        this@A3_VerifyIdentityUi.isActive = isActive
                        this@A3_VerifyIdentityUi.refresh()
                    }
                }
            })
        }

        errorMessage = (activity.findViewById<View>(R.id.hive_device_management_error_message) as TextView).apply {
            // Hidden until setError reports a failure.
            visibility = View.GONE
        }

        refresh()
    }
}
