/*
 * Runs the identity-check screen where the user types a code sent to the given phone number, with
 * a three-minute countdown that limits how long the code is accepted. onCreate binds the views,
 * attaches a text watcher that switches isActive as the field becomes blank or non-blank, and
 * creates and starts the timer only once. The timer ticks update the remaining-time label and
 * enable resending after 30 seconds; when it expires it shows an expiry message through setError.
 * setError and setTimerReset change the shared error state and then call refresh, which draws it.
 * onActive hands the typed code to the listener, and finish cancels the timer.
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
import com.galvivo.ui.devicemanagement.model.OnVerifyIdentityListener
import com.galvivo.ui.effect.setVisibleEffect

/**
 * 「A-4. デバイス登録時のアクセス権限取得 / 本人確認よう認証コード入力」画面クラス
 *
 *
 * @see OnVerifyIdentityListener
 */
internal class A4_VerifyIdentityAuthCodeUi(parentActivity: Activity,
                                  private val phoneNumberText: String)
    : A0_BaseDeviceManagementUi(parentActivity,
    R.layout.hive_device_management_a4_verify_identity_auth_code) {

    private var phoneNumber: TextView? = null
    private var timeLimit: TextView? = null
    private var inputButton: EditText? = null
    private var resend: TextView? = null
    private var errorMessage: TextView? = null
    /**
     * When true, refresh shows the error label; it is cleared by setTimerReset and onActive.
     */
    private var isError = false
    /**
     * A null value makes refresh fall back to the default error string.
     */
    private var message: String? = null
    private var countDownTimer: CountDownTimer? = null
    /**
     * Starts empty, so the time label stays blank until the first tick; it keeps the last text so
     * a later onCreate can restore it without recreating the timer.
     */
    private var timeTick: String? = ""

    /**
     * 「A-4. デバイス登録時のアクセス権限取得 / 本人確認よう認証コード入力」画面 表示
     *
     * @param listener
     */
    fun show(listener: OnVerifyIdentityListener?) {
        super.show(listener)
    }

    override fun refresh() {
        super.refresh()

        // Views exist only after onCreate, so nothing is drawn while the screen is hidden.
        if (isShowing) {
            launchActivity?.runOnUiThread {
                errorMessage?.text = message ?: launchActivity?.getString(R.string.hive_device_management_120)

                if (this.isError)
                    errorMessage?.visibility = View.VISIBLE
                else
                    errorMessage?.visibility = View.GONE
            }
        } else {
            Logger.d("[$tag] refresh, is not showing")
        }
    }

    /**
     * リトライタイマーの初期化
     */
    fun setTimerReset() {
        // Restarts the countdown from the full 180 seconds, clears the entered code and hides any
        // error.
        Logger.d("[$tag] setTimerReset")

        launchActivity?.runOnUiThread {
            // Cancelling first makes start begin a fresh countdown instead of running a second
            // one.
            countDownTimer?.cancel()
            countDownTimer?.start()
            // Clearing the field fires afterTextChanged, so isActive becomes false if a code had
            // been typed.
            inputButton?.setText("")
            this.isError = false
            refresh()
        }
    }

    /**
     * エラー表示
     *
     * @param isError
     * @param message
     */
    fun setError(isError: Boolean, message: String? = null) {
        Logger.w("[$tag] setError($isError, $message)")
        // Checks the previous value before it is overwritten, so leaving an error state re-enables
        // resend.
        if (this.isError) {
            resendActive(true)
        }
        this.isError = isError
        this.message = message
        refresh()
    }

    override fun finish( ) {
        countDownTimer?.cancel()

        super.finish()
    }

    override fun onActive() {
        // The code is passed under the key "code"; isError is reset so a stale error is not shown
        // while the listener checks the code.
        val bundle = Bundle()
        bundle.putString("code", inputButton?.text.toString() )
        isError = false
        refresh()

        //  [次へ] ボタン選択時の処理を実現
        val handler = Handler(Looper.getMainLooper())
        // Posting runs the listener after the current click handling has returned.
        handler.post {
            listener?.onActive(bundle)
        }
    }

    fun onResend() {
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            (listener as? OnVerifyIdentityListener)?.onResend()
        }
    }

    @Deprecated(message = "Override function", replaceWith = ReplaceWith(
        expression = "show(listener: OnVerifyIdentityListener?)"
    ))
    /**
     * Calling show with a plain OnBaseButtonListener does nothing; only the typed show overload
     * forwards to the base class.
     */
    override fun show(listener: OnBaseButtonListener?) { }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        // Phone number
        phoneNumber = (activity.findViewById<View>(R.id.hive_device_management_phone_number) as TextView).apply {
            text = phoneNumberText
        }

        // Time limit
        timeLimit = (activity.findViewById<View>(R.id.hive_device_management_time_limit) as TextView).apply {
            text = timeTick
        }

        // Input button
        inputButton = (activity.findViewById<View>(R.id.hive_device_management_button_input) as EditText).apply {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    val isActive = s?.isNotBlank() == true

                    // Refreshes only when the state flips, not on every keystroke.
                    if (this@A4_VerifyIdentityAuthCodeUi.isActive != isActive) {
                        this@A4_VerifyIdentityAuthCodeUi.isActive = isActive
                        this@A4_VerifyIdentityAuthCodeUi.refresh()
                    }
                }
            })
        }

        // Resend
        resend = (activity.findViewById<View>(R.id.hive_device_management_btn_resend) as TextView).apply {
            setVisibleEffect(fromAlpha = 1f, toAlpha = 0.8f) {
                Logger.d("[DeviceManagement] ${this.tag} - resend()")
                // Resend is disabled at once to block repeated taps; a later tick under 150
                // seconds or an error state re-enables it.
                resendActive(false)
                onResend()
            }
        }

        // Error message
        errorMessage = (activity.findViewById<View>(R.id.hive_device_management_error_message) as TextView).apply {
            visibility = View.GONE
        }

        // Guards against creating a second timer if onCreate runs again.
        if (countDownTimer == null) {
            countDownTimer = object : CountDownTimer(180000, 1000){
                override fun onTick(millisUntilFinished: Long) {
                    val m = millisUntilFinished / 1000 / 60    // m
                    val s = millisUntilFinished / 1000 % 60    // s
                    // Example: 125000 ms left gives 125 s, so m = 2 and s = 5, shown as "2:05".
                    timeTick = "$m:${if (s > 9) s.toString() else "0$s"}"
                    Logger.d("[$tag] countDownTimer onTick() - $timeTick")
                    launchActivity?.runOnUiThread {
                        timeLimit?.text = timeTick
                    }

                    // 残り 150 s未満 (30 s経過後) の場合は resend を有効化
                    resendActive(millisUntilFinished / 1000 < 150)
                }

                override fun onFinish() {
                    Logger.d("[$tag] countDownTimer onFinish()")
                    launchActivity?.let { current ->
                        current.runOnUiThread {
                            timeTick = current.getText(R.string.hive_device_management_122).toString()
                            timeLimit?.text = timeTick

                            // リトライ 有効化
                            resendActive(true)
                            // Expiry shows an error with the expiry text, so the user must resend
                            // to get a new code.
                            setError(
                                true, current.getText(R.string.hive_device_management_147).toString()
                            )
                        }
                    }
                }
            }
            countDownTimer?.start()
        }

        refresh()
    }

    private fun resendActive(active: Boolean) {
        launchActivity?.let { current ->
            current.runOnUiThread {
                resend?.isEnabled = active

                // Resolves the theme attribute for the enabled or disabled color to a color
                // resource, so each theme can style the two states.
                val value = TypedValue().apply {
                    current.theme.resolveAttribute(
                        if (active) R.attr.hiveDeviceManagementActiveResendFontColor
                        else R.attr.hiveDeviceManagementInActiveResendFontColor,
                        this, true
                    )
                }
                val textColor = ContextCompat.getColor(current, value.resourceId)
                resend?.setTextColor(textColor)
            }
        }
    }
}
