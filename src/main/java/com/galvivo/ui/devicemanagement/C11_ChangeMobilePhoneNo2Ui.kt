/*
 * Drives the screen where the user types the verification code sent to a masked phone number while
 * changing their mobile number. onCreate binds the views, wires a text watcher that switches
 * isActive, and starts a three-minute countdown that updates the time label each second and
 * re-enables resend after the first 30 seconds. onActive passes the typed code to the listener,
 * and resend or support taps notify the listener too. Callers report outcomes back through
 * setError, setVerifyError or setTimerReset, each of which ends in refresh. finish cancels the
 * timer.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.prilerex.hivecore.Logger
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import com.galvivo.ui.devicemanagement.model.OnChangeMobilePhoneNo2Listener
import com.galvivo.ui.effect.setVisibleEffect

import kotlin.ReplaceWith

class C11_ChangeMobilePhoneNo2Ui(
    parentActivity: Activity,
    private val hiddenPhoneNumberText: String
) : A0_BaseDeviceManagementUi(
    parentActivity = parentActivity,
    resId = R.layout.hive_device_management_c11_change_mobile_phone_no_2
) {

    /**
     * Text for the error label; when null, refresh shows the default string resource instead.
     */
    private var message: String? = null
    /**
     * Decides in refresh whether the error label is shown.
     */
    private var isError: Boolean = false
    private var errorMessage: TextView? = null
    private var customerSupport: TextView? = null

    private var inputButton: EditText? = null
    private var resend: TextView? = null
    private var phoneNumber: TextView? = null
    private var timeLimit: TextView? = null
    /**
     * Keeps the last formatted time, such as "2:05", so onCreate can show it on the label; starts
     * empty.
     */
    private var timeTick: String? = ""

    /**
     * Created only once because of the null check in onCreate, and cancelled in finish.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * This no-op override means a call with a plain OnBaseButtonListener shows nothing, so the
     * typed overload below is the only way to reach super.show.
     */
    @Deprecated(message = "Override function", replaceWith = ReplaceWith("show(listener: OnChangeMobilePhoneNo2Listener?)"))
    override fun show(listener: OnBaseButtonListener?) {

    }

    fun show(listener: OnChangeMobilePhoneNo2Listener?) {
        super.show(listener)
    }

    override fun refresh() {
        super.refresh()

        if( isShowing == true ) {
            // setError and setVerifyError may call this from any thread, so view changes are
            // posted to the UI thread.
            launchActivity?.let { activity ->
                activity.runOnUiThread {
                    errorMessage?.text = message ?: launchActivity?.getString(R.string.hive_device_management_120)
                    errorMessage?.visibility = if( isError == true ) View.VISIBLE else View.GONE
                }
            }
        }
        else {
            Logger.d("[$tag] refresh, is not showing")
        }
    }

    /**
     * Cancelling and then starting runs a fresh full three minutes, and it also clears the typed
     * code and the error.
     */
    fun setTimerReset() {
        launchActivity?.let { activity ->
            activity.runOnUiThread {
                countDownTimer?.cancel()
                countDownTimer?.start()
                inputButton?.setText("")
                isError = false
                refresh()
            }
        }
    }

    fun setError(isError: Boolean, message: String? = null) {
        // This checks the old error state before it is overwritten, so resend is re-enabled only
        // if an error was already showing; for example, a second setError(true) in a row enables
        // resend.
        if( this.isError == true ) {
            resendActive(b = true)
        }
        this.isError = isError
        this.message = message
        refresh()
    }

    /**
     * Unlike setError, this leaves the resend link's state alone.
     */
    fun setVerifyError(isError: Boolean, message: String? = null) {
        this.isError = isError
        this.message = message
        refresh()
    }

    override fun finish() {
        // Stops further onTick and onFinish callbacks from touching views after the screen closes.
        countDownTimer?.cancel()
        super.finish()
    }

    override fun onActive() {
        val code : String? = inputButton?.text.toString()
        val data = Bundle().apply {
            // The typed code goes to the listener under the key "code".
            putString("code", code)
        }

        // Any earlier error is cleared before the new code is submitted.
        isError = false
        refresh()
        // Posting to the main looper runs the listener after the current click handling returns.
        Handler(Looper.getMainLooper()).post {
            listener?.onActive(data)
        }
    }

    fun onResend() {
        // The listener is notified only if it implements OnChangeMobilePhoneNo2Listener; any other
        // listener type is silently skipped.
        Handler(Looper.getMainLooper()).post {
            (listener as? OnChangeMobilePhoneNo2Listener)?.onResend()
        }
    }

    fun onContactCustomerSupport() {
        Handler(Looper.getMainLooper()).post {
            (listener as? OnChangeMobilePhoneNo2Listener)?.onContactCustomerSupport()
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        phoneNumber = activity.findViewById<TextView>(R.id.hive_device_management_phone_number).apply {
            text = hiddenPhoneNumberText
        }

        timeLimit = activity.findViewById<TextView>(R.id.hive_device_management_time_limit).apply {
            text = timeTick
        }

        inputButton = activity.findViewById<EditText>(R.id.hive_device_management_button_input).apply {
            addTextChangedListener(object : TextWatcher{
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    // Text that is only whitespace, such as "   ", counts as inactive.
                    val isActive = s?.let { it.isNullOrBlank() == false } == true
                    // refresh runs only when the active state flips, not on every keystroke.
                    if( this@C11_ChangeMobilePhoneNo2Ui.isActive != isActive ) {
                        this@C11_ChangeMobilePhoneNo2Ui.isActive = isActive
                        refresh()
                    }
                }

            })
        }

        resend = activity.findViewById<TextView>(R.id.hive_device_management_btn_resend).apply {
            // The link is disabled as soon as it is tapped, and stays disabled until a tick after
            // 30 seconds, expiry or an error enables it again.
            setVisibleEffect(1.0f, 0.8f, onClickListener = {
                Logger.d("[DeviceManagement] $tag - resend()")
                resendActive(b = false)
                onResend()
            })
        }

        errorMessage = activity.findViewById<TextView>(R.id.hive_device_management_error_message).apply {
            // The error stays hidden until refresh decides otherwise.
            visibility = View.GONE
        }

        customerSupport = activity.findViewById<TextView>(R.id.hive_device_management_contact_customer_support).apply {
            setVisibleEffect(1.0f, 0.8f, onClickListener = {
                Logger.d("[DeviceManagement] $tag - customerSupport")
                onContactCustomerSupport()
            })
        }

        if( countDownTimer == null ) {
            // The timer runs for 180000 ms in total and ticks once per second.
            countDownTimer = object : CountDownTimer(3 * 60000L, 1000L) {
                override fun onTick(millisUntilFinished: Long) {
                    // Example: 125000 ms gives 125 s, so min is 2 and sec is 5, which is shown as
                    // "2:05".
                    val min : Long = (millisUntilFinished / 1000 / 60)
                    val sec : Long = (millisUntilFinished / 1000 % 60)
                    timeTick = ("" + min + ":" + (if( sec > 9 ) "$sec" else ("0$sec")))
                    launchActivity?.let { activity ->
                        activity.runOnUiThread {
                            timeLimit?.text = timeTick
                        }
                    }
                    // Resend becomes available once 30 seconds have passed
                    resendActive(b = ( millisUntilFinished / 1000 ) < 150)
                }

                override fun onFinish() {
                    launchActivity?.let { activity ->
                        activity.runOnUiThread {
                            // On expiry the countdown text is replaced by a string resource.
                            // Resend is enabled here directly, because setError re-enables it only
                            // when an error was already showing.
                            timeTick = "${activity.getText(R.string.hive_device_management_122)}"
                            timeLimit?.text = timeTick
                            resendActive(b = true)
                            setError(true, "${activity.getText(R.string.hive_device_management_147)}")
                        }
                    }
                }
            }.apply {
                start()
            }
        }

        // Draws the first error state after all the views are bound.
        refresh()
    }

    internal fun resendActive(b: Boolean) {
        launchActivity?.let { activity ->
            activity.runOnUiThread {
                resend?.isEnabled = b
                // resolveAttribute, with references resolved, gives the colour resource that the
                // theme attribute points to for the active or inactive state.
                val color = TypedValue().apply { activity.theme.resolveAttribute(if( b == true ) R.attr.hiveDeviceManagementActiveResendFontColor else R.attr.hiveDeviceManagementInActiveResendFontColor, this, true) }.resourceId.let {
                    ContextCompat.getColor(activity, it)
                }
                resend?.setTextColor(color)
            }
        }
    }
}
