/*
 * Shows a maintenance or blacklist popup for either the V1 (Auth) or V4 (AuthV4) login API, then
 * acts on the user's choice when the popup closes. A constructor copies the server info into an
 * AuthMaintenancePopupDialog builder and wires each button to callbacks that write an action and
 * URL into shared fields. On dismiss, the remaining-time check may override that action, and
 * executeButtonAction then opens a browser, resets auth memory and notifies the listener, or
 * finishes the app. show() posts to the main thread, so it can be called from any thread once a
 * constructor has run.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.startActivityCatching
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.dialog.HivePopupDialog

/**
 * Each instance is built from a single info object, so only one of actionV1 and actionV4 is
 * meaningful for its lifetime; the other keeps its DONE default.
 */
@Suppress("deprecation")
internal class MaintenanceDialog {

    /**
     * DONE results arrive through the inherited onDismiss; every other outcome arrives through
     * onDismissWithButtonAction, with the V1 action type even for V4 popups.
     */
    interface OnDismissListener : android.content.DialogInterface.OnDismissListener {
        fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: Auth.AuthMaintenanceActionType)
    }

    /**
     * Link for the OPEN_URL action; starts as the info's url and is overwritten by whichever
     * button callback last ran.
     */
    private var url: String? = null
    /**
     * Pending V1 outcome, written by button and cancel callbacks and read once by the dismiss
     * listener.
     */
    private var actionV1: Auth.AuthMaintenanceActionType = Auth.AuthMaintenanceActionType.DONE
    /**
     * Pending V4 outcome, with the same lifecycle as actionV1.
     */
    private var actionV4: AuthV4.AuthV4MaintenanceActionType = AuthV4.AuthV4MaintenanceActionType.DONE

    /**
     * Assigned at the end of each setMaintenanceDialog method and later passed back to the
     * listener as the dismissed DialogInterface.
     */
    private var maintenanceDialog: AuthMaintenancePopupDialog? = null

    // 블랙리스트 팝업에 표시할 HTML 메세지
    private var htmlMessage: String? = null
    /**
     * Only the internal-info constructors can switch this to BLACKLIST, and they do so before
     * building, because the builder methods read it.
     */
    private var dialogType = HivePopupDialog.HivePopupDialogParams.NativeDialogType.DEFAULT

    /**
     * Public V1 path: plain maintenance popup with no HTML message and the DEFAULT dialog type.
     */
    constructor (activity: Activity, authMaintenanceInfo: Auth.AuthMaintenanceInfo, listener: OnDismissListener)  {
        setMaintenanceDialogAuthV1(activity, authMaintenanceInfo, listener)
    }

    /**
     * Public V4 path, matching the V1 constructor.
     */
    constructor (activity: Activity, authV4MaintenanceInfo: AuthV4.AuthV4MaintenanceInfo, listener: OnDismissListener)  {
        setMaintenanceDialogAuthV4(activity, authV4MaintenanceInfo, listener)
    }

    /**
     * With no primary constructor, the field initializers run first, so htmlMessage and dialogType
     * must be set here before the builder reads them.
     */
    constructor(activity: Activity, authMaintenanceInfoInternal: AuthImpl.AuthMaintenanceInfoInternal, listener: OnDismissListener) {
        this.htmlMessage = authMaintenanceInfoInternal.htmlMessage
        if(authMaintenanceInfoInternal.dialogType == AuthImpl.AuthMaintenanceInfoInternal.AuthMaintenanceDialogType.BLACKLIST) {
            dialogType = HivePopupDialog.HivePopupDialogParams.NativeDialogType.BLACKLIST
        }

        setMaintenanceDialogAuthV1(activity, authMaintenanceInfoInternal, listener)
    }

    /**
     * V4 counterpart of the internal V1 constructor.
     */
    constructor(activity: Activity, authV4MaintenanceInfoInternal: AuthV4Impl.AuthV4MaintenanceInfoInternal, listener: OnDismissListener) {
        this.htmlMessage = authV4MaintenanceInfoInternal.htmlMessage
        if(authV4MaintenanceInfoInternal.dialogType == AuthV4Impl.AuthV4MaintenanceInfoInternal.AuthV4MaintenanceDialogType.BLACKLIST) {
            dialogType = HivePopupDialog.HivePopupDialogParams.NativeDialogType.BLACKLIST
        }

        setMaintenanceDialogAuthV4(activity, authV4MaintenanceInfoInternal, listener)
    }

    private fun setMaintenanceDialogAuthV1(activity: Activity,
                                           authMaintenanceInfo: Auth.AuthMaintenanceInfo,
                                           listener: OnDismissListener) {


        // A missing V1 action falls back to DONE, so a popup without an action closes through the
        // plain onDismiss path.
        actionV1 = authMaintenanceInfo.action ?: Auth.AuthMaintenanceActionType.DONE
        url = authMaintenanceInfo.url

        val builder = AuthMaintenancePopupDialog.Builder(activity)
        builder.setTitle(authMaintenanceInfo.title)
        builder.setMessage(authMaintenanceInfo.message)
        // The builder's timer is checked again on dismiss to detect expiry.
        builder.setTimer(authMaintenanceInfo.remainingTime)
        // For blacklist popups, a non-blank HTML message replaces the plain message set above; a
        // null or blank one keeps the plain text.
        if(dialogType == HivePopupDialog.HivePopupDialogParams.NativeDialogType.BLACKLIST) {
            builder.setDialogType(dialogType)
            htmlMessage?.let { if (it.isNotBlank()) builder.setMessage(it) }
        }

        // A support button needs both its label and its link; it then takes priority over any
        // extra buttons.
        if (authMaintenanceInfo.customerButton.isNotBlank() && authMaintenanceInfo.customerLink.isNotBlank()) {
            builder.setSubButton(authMaintenanceInfo.customerButton) {
                this@MaintenanceDialog.actionV1 = Auth.AuthMaintenanceActionType.OPEN_URL
                this@MaintenanceDialog.url = authMaintenanceInfo.customerLink
            }
            // The empty callback leaves the info's own action and url in place, so the main button
            // acts as the info's default action.
            builder.setMainButton(authMaintenanceInfo.button) {}
        } else if (authMaintenanceInfo.exButtons?.isNotEmpty() == true) {
            // Layout for one to three extra buttons: [DONE] gives close; [X] gives main; [DONE, Y]
            // gives close plus main; [X, Y] gives sub plus main; [DONE, Y, Z] gives close, sub and
            // main. Each button copies its entry's action and url when pressed.
            val buttons = authMaintenanceInfo.exButtons
            buttons?.run {
                if (isNotEmpty()) {
                    if (this[0].action == Auth.AuthMaintenanceActionType.DONE) {
                        builder.setCloseButton(this[0].button) {
                            this@MaintenanceDialog.actionV1 = this[0].action ?: Auth.AuthMaintenanceActionType.DONE
                            this@MaintenanceDialog.url = this[0].url
                        }
                    } else if (size == 2) {
                        builder.setSubButton(this[0].button) {
                            this@MaintenanceDialog.actionV1 = this[0].action ?: Auth.AuthMaintenanceActionType.DONE
                            this@MaintenanceDialog.url = this[0].url
                        }
                    } else if (size == 1) {
                        builder.setMainButton(this[0].button) {
                            this@MaintenanceDialog.actionV1 = this[0].action ?: Auth.AuthMaintenanceActionType.DONE
                            this@MaintenanceDialog.url = this[0].url
                        }
                    }
                }
                // The second entry is the sub button when there are three entries and the main
                // button otherwise.
                if (size >= 2) {
                    if (size == 3) {
                        builder.setSubButton(this[1].button) {
                            this@MaintenanceDialog.actionV1 = this[1].action ?: Auth.AuthMaintenanceActionType.DONE
                            this@MaintenanceDialog.url = this[1].url
                        }
                    } else {
                        builder.setMainButton(this[1].button) {
                            this@MaintenanceDialog.actionV1 = this[1].action ?: Auth.AuthMaintenanceActionType.DONE
                            this@MaintenanceDialog.url = this[1].url
                        }
                    }
                }
                // With three entries, the last one is always the main button.
                if (size == 3) {
                    builder.setMainButton(this[2].button) {
                        this@MaintenanceDialog.actionV1 = this[2].action ?: Auth.AuthMaintenanceActionType.DONE
                        this@MaintenanceDialog.url = this[2].url
                    }
                }
            }
        } else {
            // Without extra buttons, a DONE action gets a close-style button and any other action
            // gets the main button; both keep the info's action.
            if (authMaintenanceInfo.action == Auth.AuthMaintenanceActionType.DONE) {
                builder.setCloseButton(authMaintenanceInfo.button) {}
            } else {
                builder.setMainButton(authMaintenanceInfo.button) {}
            }
        }
        // Cancelling picks the largest action value among the extra buttons, starting from EXIT.
        // With no extra buttons it stays EXIT, so a cancel never ends below EXIT's value.
        builder.setCancelListener { dialog ->
            LoggerImpl.d("maintenanceDialog", "=== onCancel ===")

            // 추가 버튼 중 가장 높은 값의 액션을 취소 시 액션으로 사용
            var origin = Auth.AuthMaintenanceActionType.EXIT
            authMaintenanceInfo.exButtons?.let {
                it.forEach { value ->
                    value.action?.let { it1 ->
                        if (origin.value < it1.value) {
                            origin = it1
                        }
                    }
                }
            }

            // The action only moves upward: if a button already stored a larger value, that value
            // wins over the cancel-derived one.
            if (actionV1.value < origin.value) {
                actionV1 = origin
            }
        }

        // The only place the chosen action is carried out; it reads the fields when the popup
        // closes, so values from earlier button or cancel callbacks apply here.
        builder.setDissmissListener { dialog ->
            LoggerImpl.d("maintenanceDialog", "=== onDismiss ===")

            // Expiry of the remaining time overrides any button choice with TIMEOVER.
            if (builder.getTimer() == AuthMaintenancePopupDialog.REMAINING_TIME_OVER) {
                actionV1 = Auth.AuthMaintenanceActionType.TIMEOVER
            }

            executeButtonAction(activity, actionV1, url, listener)
        }

        // create() must run inside the constructor path; show() and executeButtonAction throw if
        // maintenanceDialog is still null.
        maintenanceDialog = builder.create()
    }

    private fun setMaintenanceDialogAuthV4(activity: Activity, authV4MaintenanceInfo: AuthV4.AuthV4MaintenanceInfo, listener: MaintenanceDialog.OnDismissListener) {
        // V4 actions are non-null, so no DONE fallback is needed here.
        actionV4 = authV4MaintenanceInfo.action
        url = authV4MaintenanceInfo.url

        val builder = AuthMaintenancePopupDialog.Builder(activity)

        // When both dates are present, the body becomes "S - E", a blank line, then the message;
        // for example S="a", E="b", message="m" gives "a - b\n\nm". If either date is blank, the
        // message is used alone.
        val messageBuffer = StringBuffer()
        if (authV4MaintenanceInfo.startDate.isNotBlank() && authV4MaintenanceInfo.endDate.isNotBlank()) {
            messageBuffer.append(authV4MaintenanceInfo.startDate)
            messageBuffer.append(" - ")
            messageBuffer.append(authV4MaintenanceInfo.endDate)
            messageBuffer.append("\n\n")
            messageBuffer.append(authV4MaintenanceInfo.message)
        } else {
            messageBuffer.append(authV4MaintenanceInfo.message)
        }

        builder.setTitle(authV4MaintenanceInfo.title)
        builder.setMessage(messageBuffer.toString())
        builder.setTimer(authV4MaintenanceInfo.remainingTime)
        if(dialogType == HivePopupDialog.HivePopupDialogParams.NativeDialogType.BLACKLIST) {
            builder.setDialogType(dialogType)
            htmlMessage?.let { if (it.isNotBlank()) builder.setMessage(it) }
        }

        // Button wiring below mirrors the V1 method exactly, using V4 action types.
        if (authV4MaintenanceInfo.customerButton.isNotBlank() && authV4MaintenanceInfo.customerLink.isNotBlank()) {
            builder.setSubButton(authV4MaintenanceInfo.customerButton) {
                this@MaintenanceDialog.actionV4 = AuthV4.AuthV4MaintenanceActionType.OPEN_URL
                this@MaintenanceDialog.url = authV4MaintenanceInfo.customerLink
            }
            builder.setMainButton(authV4MaintenanceInfo.button) {}
        } else if (authV4MaintenanceInfo.exButtons?.isNotEmpty() == true) {
            val buttons = authV4MaintenanceInfo.exButtons

            buttons?.run {
                if (isNotEmpty()) {
                    if (this[0].action == AuthV4.AuthV4MaintenanceActionType.DONE) {
                        builder.setCloseButton(this[0].button) {
                            this@MaintenanceDialog.actionV4 = this[0].action
                            this@MaintenanceDialog.url = this[0].url
                        }
                    } else if (size == 2) {
                        builder.setSubButton(this[0].button) {
                            this@MaintenanceDialog.actionV4 = this[0].action
                            this@MaintenanceDialog.url = this[0].url
                        }
                    } else if (size == 1) {
                        builder.setMainButton(this[0].button) {
                            this@MaintenanceDialog.actionV4 = this[0].action
                            this@MaintenanceDialog.url = this[0].url
                        }
                    }
                }
                if (size >= 2) {
                    if (size == 3) {
                        builder.setSubButton(this[1].button) {
                            this@MaintenanceDialog.actionV4 = this[1].action
                            this@MaintenanceDialog.url = this[1].url
                        }
                    } else {
                        builder.setMainButton(this[1].button) {
                            this@MaintenanceDialog.actionV4 = this[1].action
                            this@MaintenanceDialog.url = this[1].url
                        }
                    }
                }
                if (size == 3) {
                    builder.setMainButton(this[2].button) {
                        this@MaintenanceDialog.actionV4 = this[2].action
                        this@MaintenanceDialog.url = this[2].url
                    }
                }
            }
        } else {
            if (authV4MaintenanceInfo.action == AuthV4.AuthV4MaintenanceActionType.DONE) {
                builder.setCloseButton(authV4MaintenanceInfo.button) {}
            } else {
                builder.setMainButton(authV4MaintenanceInfo.button) {}
            }
        }

        // Same upward-only cancel rule as V1; V4 entries always carry a non-null action, so every
        // entry is compared.
        builder.setCancelListener { dialog ->
            LoggerImpl.d("maintenanceDialog", "=== onCancel ===")

            // 추가 버튼 중 가장 높은 값의 액션을 취소 시 액션으로 사용
            var origin = AuthV4.AuthV4MaintenanceActionType.EXIT

            authV4MaintenanceInfo.exButtons?.let {
                it.forEach { value ->
                    if (origin.value < value.action.value) {
                        origin = value.action
                    }
                }
            }

            if (actionV4.value < origin.value) {
                actionV4 = origin
            }
        }

        // Hands a V4 action to the overload that converts it to the V1 type before acting.
        builder.setDissmissListener { dialog ->
            LoggerImpl.d("maintenanceDialog", "=== onDismiss ===")

            if (builder.getTimer() == AuthMaintenancePopupDialog.REMAINING_TIME_OVER) {
                actionV4 = AuthV4.AuthV4MaintenanceActionType.TIMEOVER
            }

            executeButtonAction(activity, actionV4, url, listener)
        }

        maintenanceDialog = builder.create()
    }

    /**
     * Posting to the main looper lets callers on background threads show the popup; a missing
     * dialog throws on the main thread, not in the caller.
     */
    fun show() {
        Handler(Looper.getMainLooper()).post {
            (maintenanceDialog ?: throw UninitializedPropertyAccessException("maintenanceDialog")).show()
        }
    }

    /**
     * Safe no-op when the dialog was never created; any dismiss listener on the dialog then runs
     * the chosen action.
     */
    fun dismiss() {
        maintenanceDialog?.dismiss()
    }

    /**
     * Maps each V4 action to the V1 action of the same name, so both APIs share a single
     * implementation.
     */
    private fun executeButtonAction(activity: Activity, actionType: AuthV4.AuthV4MaintenanceActionType, url: String?, listener: OnDismissListener?) {
        when (actionType) {
            AuthV4.AuthV4MaintenanceActionType.UNDEFINED -> executeButtonAction(activity, Auth.AuthMaintenanceActionType.UNDEFINED, url, listener)
            AuthV4.AuthV4MaintenanceActionType.TIMEOVER -> executeButtonAction(activity, Auth.AuthMaintenanceActionType.TIMEOVER, url, listener)
            AuthV4.AuthV4MaintenanceActionType.OPEN_URL -> executeButtonAction(activity, Auth.AuthMaintenanceActionType.OPEN_URL, url, listener)
            AuthV4.AuthV4MaintenanceActionType.EXIT -> executeButtonAction(activity, Auth.AuthMaintenanceActionType.EXIT, url, listener)
            AuthV4.AuthV4MaintenanceActionType.DONE -> executeButtonAction(activity, Auth.AuthMaintenanceActionType.DONE, url, listener)
        }
    }

    /**
     * Outcomes other than DONE reset both auth modules and notify the listener only when exit
     * events are enabled and a listener exists.
     */
    private fun executeButtonAction(activity: Activity, actionType: Auth.AuthMaintenanceActionType, url: String?, listener: OnDismissListener?) {
        LoggerImpl.w(Auth.TAG, "[MaintenanceDialog] executeButtonAction - actionType : $actionType")

        when (actionType) {
            // Unlike OPEN_URL and EXIT, TIMEOVER has no finish fallback: with exit events
            // disabled, nothing happens.
            Auth.AuthMaintenanceActionType.TIMEOVER -> {
                if (ConfigurationImpl.exitEventEnabled && listener != null) {
                    // 메모리 리셋
                    AuthImpl.memoryReset()
                    AuthV4Impl.memoryReset()

                    listener.onDismissWithButtonAction(maintenanceDialog ?: throw UninitializedPropertyAccessException("maintenanceDialog"), Auth.AuthMaintenanceActionType.TIMEOVER)
                }
            }

            Auth.AuthMaintenanceActionType.OPEN_URL -> {
                // A null or blank URL skips the browser but still runs the exit handling below.
                if (!url.isNullOrBlank()) {
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    // The browser is launched in a new task; the failure handler only prints the
                    // stack trace, so a missing browser does not stop the exit handling.
                    browserIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    activity.startActivityCatching(browserIntent) { it.printStackTrace() }
                }

                // After the browser launch, the app either notifies the listener or finishes, so
                // OPEN_URL always ends the current flow.
                if (ConfigurationImpl.exitEventEnabled && listener != null) {
                    // 메모리 리셋
                    AuthImpl.memoryReset()
                    AuthV4Impl.memoryReset()

                    listener.onDismissWithButtonAction(maintenanceDialog ?: throw UninitializedPropertyAccessException("maintenanceDialog"), Auth.AuthMaintenanceActionType.OPEN_URL)
                } else {
                    Android.finish()
                }
            }

            // EXIT notifies the listener after the memory reset, or finishes the app when exit
            // events are disabled or no listener is given.
            Auth.AuthMaintenanceActionType.EXIT -> {
                if (ConfigurationImpl.exitEventEnabled && listener != null) {
                    // 메모리 리셋
                    AuthImpl.memoryReset()
                    AuthV4Impl.memoryReset()

                    listener.onDismissWithButtonAction(maintenanceDialog ?: throw UninitializedPropertyAccessException("maintenanceDialog"), Auth.AuthMaintenanceActionType.EXIT)
                } else {
                    Android.finish()
                }
            }

            // DONE is the only outcome that neither resets memory nor finishes; it uses the plain
            // onDismiss callback.
            Auth.AuthMaintenanceActionType.DONE -> {
                listener?.onDismiss(maintenanceDialog ?: throw UninitializedPropertyAccessException("maintenanceDialog"))
            }

            else -> {
                // Any other action, such as UNDEFINED, is treated as EXIT and reported to the
                // listener as EXIT.
                if (ConfigurationImpl.exitEventEnabled && listener != null) {
                    // 메모리 리셋
                    AuthImpl.memoryReset()
                    AuthV4Impl.memoryReset()

                    listener.onDismissWithButtonAction(maintenanceDialog ?: throw UninitializedPropertyAccessException("maintenanceDialog"), Auth.AuthMaintenanceActionType.EXIT)
                } else {
                    Android.finish()
                }
            }
        }
    }
}
