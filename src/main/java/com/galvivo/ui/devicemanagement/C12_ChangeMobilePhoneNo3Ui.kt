/*
 * Drives a phone-number change screen in two stages: sending a verification code to a new number,
 * then submitting that code. The user picks a country code, types the number and taps send; onSend
 * locks the number fields and posts both values to the listener. The host reports the result
 * through setSendError, which starts or stops a three-minute countdown and enables the code field.
 * Typing the code and ticking the confirmation enables the base confirm action, and onActive posts
 * the code; the host answers through setChangeError. Every handler only changes the boolean flags,
 * and refresh rebuilds all widget state from them on the UI thread.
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
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.prilerex.hivecore.Logger
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import com.galvivo.ui.devicemanagement.model.OnChangeMobilePhoneNo3Listener
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.effect.setVisibleEffect

import kotlin.ReplaceWith

/**
 * hiddenPhoneNumberText is shown as given in the non-editable number field; the view fields stay
 * null until onCreate binds them.
 */
class C12_ChangeMobilePhoneNo3Ui(parentActivity: Activity, private val hiddenPhoneNumberText: String) : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c12_change_mobile_phone_no_3) {


    private var hiddenPhoneNumber: TextView? = null
    private var spinner: Spinner? = null
    private var inputNewPhoneNumber: EditText? = null
    private var errorMessage1: TextView? = null
    private var send: TextView? = null
    private var timeLimit: TextView? = null
    private var authCodeInput: EditText? = null
    private var checkLayout: ConstraintLayout? = null
    private var checkButton: AppCompatImageView? = null
    private var checkText: TextView? = null
    private var moreButton: AppCompatImageView? = null
    private var errorMessage2: TextView? = null
    /**
     * Number entry starts enabled, while send stays disabled until the number field holds
     * non-blank text.
     */
    private var isInputNumberActive = true
    private var isChecked = false
    private var isChangeError = false
    private var isSendError = false
    private var isSendActive = false
    private var isInputAuthCodeActive = false
    private var isInputNotEmpty = false
    /**
     * Holds the last formatted countdown label; it starts empty, so the time label is blank until
     * the first tick.
     */
    private var timeTick: String? = ""
    private var sendErrorMessage: String? = null
    private var changeErrorMessage: String? = null
    /**
     * Created at most once in onCreate and then reused: setTimerReset restarts it and
     * setTimerCancel stops it.
     */
    private var countDownTimer: CountDownTimer? = null


    /**
     * This overload neither stores the listener nor calls the base show, so the typed overload
     * below must be used.
     */
    @Deprecated(message = "Override function", replaceWith = ReplaceWith(expression = "show(listener: OnChangeMobilePhoneNo3Listener?)"))
    override fun show(listener: OnBaseButtonListener?) {
        // override function
    }

    /**
     * The listener is later cast back with `as?` to reach onSend and onMore; if it is another
     * OnBaseButtonListener type, those calls do nothing.
     */
    fun show(listener: OnChangeMobilePhoneNo3Listener?) {
        super.show(listener)
    }

    /**
     * Does nothing but log when the screen is not showing; otherwise every widget is set from the
     * flags in one UI-thread pass, so the order of earlier flag changes does not matter.
     */
    override fun refresh() {
        if (isShowing) {
            launchActivity?.let { activity ->
                activity.runOnUiThread {

                    // 번호 입력란
                    spinner?.isEnabled = isInputNumberActive
                    inputNewPhoneNumber?.isEnabled = isInputNumberActive

                    // 인증번호받기 버튼
                    if (isSendActive) {
                        send?.isEnabled = true
                        // The background and text colour come from theme attributes, so the active
                        // and inactive looks follow the activity's theme.
                        val sendBackground = TypedValue()
                        activity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonActive, sendBackground, true)
                        val sendBackgroundId = sendBackground.resourceId
                        val send = ContextCompat.getDrawable(activity, sendBackgroundId)
                        this.send?.background = send

                        val sendResourceId = TypedValue()
                        activity.theme.resolveAttribute(R.attr.hiveDeviceManagementFontColorActive, sendResourceId, true)
                        val sendColor = ContextCompat.getColor(activity, sendResourceId.resourceId)
                        this.send?.setTextColor(sendColor)
                    } else {
                        val sendBackground = TypedValue()
                        activity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonInActive, sendBackground, true)
                        val sendBackgroundId = sendBackground.resourceId
                        val send = ContextCompat.getDrawable(activity, sendBackgroundId)
                        this.send?.background = send

                        val sendResourceId = TypedValue()
                        activity.theme.resolveAttribute(R.attr.hiveDeviceManagementFontColorInActive, sendResourceId, true)
                        val sendColor = ContextCompat.getColor(activity, sendResourceId.resourceId)
                        this.send?.setTextColor(sendColor)
                        this.send?.isEnabled = false
                    }

                    // 문자메시지 에러
                    if (isSendError) {
                        if (errorMessage1 != null) {
                            // A null message falls back to the default error string resource.
                            errorMessage1?.text = sendErrorMessage ?: launchActivity?.getString(R.string.hive_device_management_130)
                        }
                        errorMessage1?.visibility = View.VISIBLE
                    } else {
                        errorMessage1?.visibility = View.GONE
                    }

                    // 인증번호
                    if (isInputAuthCodeActive) {
                        authCodeInput?.isEnabled = true
                    } else {
                        authCodeInput?.isEnabled = false
                    }

                    // 인증 실패
                    if (isChangeError) {
                        if (errorMessage2 != null) {
                            // As with the send error, a null changeErrorMessage shows the default
                            // error string.
                            errorMessage2?.text = changeErrorMessage ?: launchActivity?.getString(R.string.hive_device_management_130)
                        }
                        errorMessage2?.visibility = View.VISIBLE
                    } else {
                        errorMessage2?.visibility = View.GONE
                    }

                    // 정보변경 안내 확인
                    if (isChecked) {
                        val resourceId = TypedValue()
                        activity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonCheckOn, resourceId, true)
                        val xml = ContextCompat.getDrawable(activity, resourceId.resourceId)
                        checkButton?.setImageDrawable(xml)
                    } else {
                        val resourceId = TypedValue()
                        activity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonCheckOff, resourceId, true)
                        val xml = ContextCompat.getDrawable(activity, resourceId.resourceId)
                        checkButton?.setImageDrawable(xml)
                    }

                    // 확인 버튼
                    isActive = isInputNotEmpty && isChecked

                    // The base refresh runs only after isActive has been computed from the code
                    // field and the checkbox.
                    super.refresh()
                }
            }
        } else {
            Logger.d("[$tag] refresh, is not showing")
        }
    }

    /**
     * Calling cancel then start restarts the countdown from the full 180 seconds. Clearing the
     * code field fires its watcher, which resets isInputNotEmpty and so disables confirm again.
     */
    private fun setTimerReset() {
        launchActivity?.runOnUiThread {
            countDownTimer?.cancel()
            countDownTimer?.start()
            timeLimit?.visibility = View.VISIBLE
            authCodeInput?.setText("")
            isChangeError = false
            refresh()
        }
    }

    /**
     * Only hides the label; timeTick keeps its last value until the next tick.
     */
    private fun setTimerCancel() {
        launchActivity?.runOnUiThread {
            countDownTimer?.cancel()
            timeLimit?.visibility = View.GONE
            refresh()
        }
    }

    /**
     * If this is called on the UI thread, the timer helper's own refresh runs at once with the old
     * flags, so the closing refresh is what applies the flags set below.
     */
    fun setSendError(isError: Boolean, message: String? = null) {
        // 실패 시 번호 재입력 허용, 성공 시 타이머 시작 및 인증번호 입력 활성화
        if (isError) {
            setTimerCancel()
            isInputNumberActive = true
            isSendActive = true
        } else {
            setTimerReset()
            isInputNumberActive = false
            isSendActive = false
            isInputAuthCodeActive = true
        }
        isSendError = isError
        // The message is stored on success too, but it is shown only while isSendError is true.
        sendErrorMessage = message
        refresh()
    }

    /**
     * Only records the state; refresh shows errorMessage2 with the message or the default text.
     */
    fun setChangeError(isError: Boolean, message: String? = null) {
        isChangeError = isError
        changeErrorMessage = message
        refresh()
    }

    private fun onSend() {
        // Calling toString on a null selection or text yields the string "null", which is what
        // gets sent.
        val code =spinner?.selectedItem.toString()
        val number = inputNewPhoneNumber?.text.toString()
        val bundle = Bundle()
        bundle.putString("phoneCode", code)
        bundle.putString("phoneNumber", number)
        // Locking the number fields before the callback stops repeated taps from sending again
        // until setSendError or the timer's 30-second rule unlocks them.
        isInputNumberActive = false
        isSendActive = false
        isSendError = false
        refresh()
        // Posting to the main looper delivers the callback after the current click handling and
        // refresh have finished.
        Handler(Looper.getMainLooper()).post {
            (listener as? OnChangeMobilePhoneNo3Listener)?.onSend(bundle)
        }
    }

    private fun onMore() {
        (listener as? OnChangeMobilePhoneNo3Listener)?.onMore()
    }

    override fun finish() {
        // Stops further ticks, which would otherwise keep calling refresh after the screen closes.
        countDownTimer?.cancel()
        super.finish()
    }

    override fun onActive() {
        // The code travels under the key "code", and any earlier change error is hidden before the
        // listener answers.
        val optional = authCodeInput?.text.toString()
        val bundle = Bundle()
        bundle.putString("code", optional)
        isChangeError = false
        refresh()
        Handler(Looper.getMainLooper()).post {
            listener?.onActive(bundle)
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        // 전화번호 텍스트
        hiddenPhoneNumber = activity.findViewById<View>(R.id.hive_device_management_non_editable) as TextView
        hiddenPhoneNumber?.text = hiddenPhoneNumberText

        // 국가번호 선택
        val phoneCode = activity.findViewById<View>(R.id.hive_device_management_phone_code_spinner) as Spinner
        // Country codes come from a string-array resource, and the first entry is selected by
        // default.
        val adapter = ArrayAdapter.createFromResource(activity, R.array.phone_code_array, R.layout.hive_device_management_a3_spinner_item)
        phoneCode.adapter = adapter
        phoneCode.setSelection(0)
        spinner = phoneCode

        // 새 번호 입력란
        inputNewPhoneNumber = activity.findViewById<View>(R.id.hive_device_management_button_input_1) as EditText
        inputNewPhoneNumber?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Whitespace-only text counts as empty. While number entry is locked, typing
                // leaves the send state alone, and refresh runs only when the state actually
                // changes.
                val isActive = s != null && s.isNotBlank()
                if (isInputNumberActive) {
                    if (isSendActive != isActive) {
                        isSendActive = isActive
                        refresh()
                    }
                }
            }
        })

        // 문자메시지 에러 텍스트
        errorMessage1 = activity.findViewById<View>(R.id.hive_device_management_error_message_1) as TextView
        errorMessage1?.visibility = View.GONE

        // 인증번호 받기
        send = activity.findViewById<View>(R.id.hive_device_management_send_verification_code_button) as TextView
        send?.let { view ->
            view.setTouchEffect {
                Logger.d("[DeviceManagement] ${view.tag} - sendButton()")
                onSend()
            }
        }

        // 남은 시간
        timeLimit = activity.findViewById<View>(R.id.hive_device_management_time_limit) as TextView
        timeLimit?.text = timeTick

        // 인증번호
        authCodeInput = activity.findViewById<View>(R.id.hive_device_management_button_input_2) as EditText
        authCodeInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Together with isChecked, this flag decides whether confirm is active.
                val isActive = s != null && s.isNotBlank()
                if (isInputNotEmpty != isActive) {
                    isInputNotEmpty = isActive
                    refresh()
                }
            }
        })

        // 인증획득 에러 텍스트
        errorMessage2 = activity.findViewById<View>(R.id.hive_device_management_error_message_2) as TextView
        errorMessage2?.visibility = View.GONE

        // The layout, the icon and the title each toggle the same isChecked flag, so any one of
        // them flips the confirmation.
        checkLayout = activity.findViewById<View>(R.id.hive_device_management_check_layout) as ConstraintLayout
        checkLayout?.let { layout ->
            layout.setOnClickListener {
                Logger.d("[DeviceManagement] ${layout.tag} - checkButton()")
                isChecked = !isChecked
                refresh()
            }
        }

        // 인증정보변경 / 좌측 체크 아이콘
        checkButton = activity.findViewById<View>(R.id.hive_device_management_btn_check) as AppCompatImageView
        checkButton?.let { view ->
            view.setTouchEffect {
                Logger.d("[DeviceManagement] ${view.tag} - checkButton()")
                isChecked = !isChecked
                refresh()
            }
        }

        // 인증정보변경 / 타이틀
        checkText = activity.findViewById<View>(R.id.hive_device_management_sub_title) as TextView
        checkText?.let { view ->
            view.setVisibleEffect(1.0f, 0.8f) {
                Logger.d("[DeviceManagement] ${view.tag} - checkText()")
                isChecked = !isChecked
                refresh()
            }
        }

        // 인증정보변경 / 더보기 버튼
        moreButton = activity.findViewById<View>(R.id.hive_device_management_btn_more) as AppCompatImageView
        moreButton?.let { view ->
            view.setTouchEffect {
                Logger.d("[DeviceManagement] ${view.tag} - moreButton()")
                onMore()
            }
        }

        // The timer is only built here; it first starts when setSendError succeeds and calls
        // setTimerReset.
        if (countDownTimer == null) {
            // 3분 제한, 1초 간격
            countDownTimer = object : CountDownTimer(180000L, 1000L) {
                override fun onTick(millisUntilFinished: Long) {
                    // Example: 125400 ms left gives 125 s, so 2 min and 5 s, shown as "2:05"; a
                    // seconds value above 9, such as 10, gets no padding.
                    val timeSeconds = millisUntilFinished / 1000
                    val timeMinute = timeSeconds / 60
                    val timeSecond = timeSeconds % 60
                    timeTick = "$timeMinute:${if (timeSecond > 9) timeSecond else "0$timeSecond"}"
                    launchActivity?.runOnUiThread {
                        timeLimit?.text = timeTick
                    }
                    // 30초 경과 후 번호 재입력 및 재전송 허용
                    if (timeSeconds < 150) {
                        isInputNumberActive = true
                        isSendActive = true
                    }
                    // Refresh runs on each tick, once a second, so the flags set above take effect
                    // right away.
                    refresh()
                }

                override fun onFinish() {
                    // On expiry the label shows the timeout text and a change error is raised with
                    // its message; the code field stays enabled.
                    launchActivity?.let { activity ->
                        activity.runOnUiThread {
                            timeTick = activity.getText(R.string.hive_device_management_122).toString()
                            timeLimit?.text = timeTick
                            setChangeError(true, activity.getText(R.string.hive_device_management_147).toString())
                        }
                    }
                }
            }
        }

        // The first refresh applies the starting flags to the views just bound.
        refresh()
    }
}
