/*
 * Shows the device list for a signed-in account and turns each action on it into a network call or
 * a follow-up screen. The device list is sorted and its dates are reformatted before the list UI
 * is built. Renames and deletions call DeviceManagementNetwork directly and report the outcome
 * back to the list UI. Changing the phone number and cancelling the service both begin with an SMS
 * send and then hand off to a verification flow. Some successful outcomes set needCheckDevice, and
 * that flag is passed to the listener when the list screen closes.
 */
package com.galvivo.authv4.devicemanagement.serviceflow

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hivecore.HiveContext
import com.prilerex.hivecore.startActivityCatching
import com.galvivo.authv4.devicemanagement.DeviceManagement
import com.galvivo.authv4.devicemanagement.DeviceManagementNetwork
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.devicemanagement.A6_ErrorGuideUi
import com.galvivo.ui.devicemanagement.C10_ChangeMobilePhoneNo1Ui
import com.galvivo.ui.devicemanagement.C1_DeviceManagementInfoUi
import com.galvivo.ui.devicemanagement.C3_VerificationCodeLimitErrorGuideUi
import com.galvivo.ui.devicemanagement.C7_ServiceCancellationGuideUi
import com.galvivo.ui.devicemanagement.C8_ServiceCancellationCompleteUi
import com.galvivo.ui.devicemanagement.model.DeviceInfo
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import com.galvivo.ui.devicemanagement.model.OnErrorGuideListener
import com.galvivo.ui.devicemanagement.model.OnManagementInfoListener
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The deviceInfoList passed in is sorted and has its addDate values rewritten in place, so the
 * caller's list changes too.
 */
internal class C1_DeviceManagementInfo(
    private val activity: Activity,
    private val account: HiveLifecycle.HiveAccount,
    private val phoneCode: String,
    private val phoneNumber: String,
    deviceInfoList: MutableList<DeviceInfo>,
    maxDeviceCount: Int,
    private var listener: ((Boolean) -> Unit)?
) {
    /**
     * Starts false and is set true after a successful deletion, a completed service cancellation,
     * or a true result from the phone-change flow; onClose hands it to callback.
     */
    var needCheckDevice = false

    /**
     * Built once in init and used by every handler in start, which call setChanged, setDelete,
     * onClose and finish on it.
     */
    val c1: C1_DeviceManagementInfoUi

    init {
        // Descending on a Boolean puts true first, so the entry whose seq equals mySeq leads; the
        // rest follow newest addDate first. The sort runs before the dates are reformatted: the
        // zero-padded server pattern orders as plain text in time order, which a localized display
        // format may not.
        val mySeq = DeviceManagement.mySeq
        // This device first, then the rest
        deviceInfoList.sortWith(
            compareByDescending<DeviceInfo> { it.seq == mySeq }.thenByDescending { it.addDate }
        )

        // Parses the server date strings with Locale.US so digits and separators are read the same
        // on any device locale.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // Display format for the user's locale, applied to each date that parses.
        val simpleDateFormat = DeviceManagement.getHiveLocaleDateFormat(HiveContext.resourceContext)
        deviceInfoList.forEach {
            // An addDate that fails to parse throws inside runCatching, so that entry keeps its
            // raw string and the remaining entries are still converted.
            runCatching {
                sdf.parse(it.addDate)?.let { date ->
                    it.addDate = simpleDateFormat.format(date)
                }
            }
        }

        // The header shows the number as "+" then the code, a space, and the number, so phoneCode
        // "1" and phoneNumber "5550100" give "+1 5550100".
        c1 = C1_DeviceManagementInfoUi(
            activity,
            "+$phoneCode $phoneNumber",
            deviceInfoList,
            mySeq,
            maxDeviceCount
        )
    }

    /**
     * Clears the listener after invoking it, so if callback runs again the listener is not called
     * a second time.
     */
    fun callback(needCheckDevice: Boolean) {
        listener?.invoke(needCheckDevice)
        listener = null
    }

    /**
     * Shows the list screen. Every action the user takes on it comes back through this anonymous
     * listener.
     */
    fun start() {
        c1.show(object : OnManagementInfoListener {
            override fun onEdit(deviceInfo: DeviceInfo) {
                // Renames the device on the server. setChanged gets null on success or the result
                // code as a string on failure.
                DeviceManagementNetwork.deviceModify(
                    account,
                    deviceInfo.seq,
                    deviceInfo.deviceName
                ) {
                    if (it.isSuccess) {
                        c1.setChanged(deviceInfo, null)
                    } else {
                        c1.setChanged(deviceInfo, it.resultCode.toString())
                    }
                }
            }

            override fun onDelete(deviceInfo: DeviceInfo) {
                DeviceManagementNetwork.deviceDelete(account, deviceInfo.seq) {
                    if (it.isSuccess) {
                        c1.setDelete(deviceInfo, null)
                        // A successful removal changes the account's device set, so the caller is
                        // told to re-check devices when the screen closes.
                        this@C1_DeviceManagementInfo.needCheckDevice = true
                    } else {
                        c1.setDelete(deviceInfo, it.resultCode.toString())
                    }
                }
            }

            // Phone-number change: a confirmation screen comes first, and the SMS request is sent
            // only if the user confirms it.
            override fun onActive(summit: Bundle?) {
                C10_ChangeMobilePhoneNo1Ui(activity, "+$phoneCode $phoneNumber").let { ui ->
                    ui.show(object : OnBaseButtonListener {
                        override fun onActive(summit: Bundle?) {
                            // Requests an SMS for the "device/modify-user" purpose. The signature
                            // returned on success is handed to C11_ChangeMobilePhoneNo2.
                            DeviceManagementNetwork.smsSend(
                                account,
                                null,
                                null,
                                "device/modify-user"
                            ) {
                                if (it.isSuccess) {
                                    // A null result closes the list without the flag, true sets
                                    // the flag and closes it, and false leaves the list open.
                                    C11_ChangeMobilePhoneNo2(
                                        activity,
                                        account,
                                        phoneCode,
                                        phoneNumber,
                                        it.signature
                                    ) { needCheckListDevice ->
                                        if (needCheckListDevice == null) {
                                            c1.onClose()
                                        } else if (needCheckListDevice) {
                                            this@C1_DeviceManagementInfo.needCheckDevice = true
                                            c1.onClose()
                                        }
                                    }.start()
                                } else {
                                    // Result code 3005 is shown with
                                    // C3_VerificationCodeLimitErrorGuideUi. Only that guide's
                                    // close button also closes the list; its other buttons just
                                    // dismiss the guide.
                                    if (it.resultCode == 3005) {
                                        C3_VerificationCodeLimitErrorGuideUi(activity).let { ui2 ->
                                            ui2.show(object : OnBaseButtonListener {
                                                override fun onActive(summit: Bundle?) {
                                                    ui2.finish()
                                                }

                                                override fun onCancel() {
                                                    ui2.finish()
                                                }

                                                override fun onClose() {
                                                    c1.onClose()
                                                    ui2.finish()
                                                }
                                            })
                                        }
                                    } else {
                                        // Any other failure code goes to the generic error guide.
                                        // Choosing close there (false) also closes the list
                                        // screen.
                                        error(
                                            it.resultCode.toString()
                                        ) { confirmed ->
                                            if (!confirmed) c1.onClose()
                                        }
                                    }
                                }
                                // The confirmation screen is finished once the SMS request
                                // returns, whatever the outcome, after any follow-up screen has
                                // been started.
                                ui.finish()
                            }
                        }

                        // Cancel dismisses only the confirmation and returns to the list, while
                        // close below also closes the list.
                        override fun onCancel() {
                            ui.finish()
                        }

                        override fun onClose() {
                            c1.onClose()
                            ui.finish()
                        }
                    })
                }
            }

            // Service cancellation follows the same pattern as the phone change, but uses the
            // "device/delete-user" purpose and verifies identity through A4_VerifyIdentity.
            override fun onCancel() {
                C7_ServiceCancellationGuideUi(activity).let { ui ->
                    ui.show(object : OnBaseButtonListener {
                        override fun onActive(summit: Bundle?) {
                            DeviceManagementNetwork.smsSend(
                                account,
                                null,
                                null,
                                "device/delete-user"
                            ) {
                                if (it.isSuccess) {
                                    // The SMS signature and purpose are passed in. The
                                    // verification callback supplies the signature used for the
                                    // deletion request.
                                    A4_VerifyIdentity(
                                        activity,
                                        account,
                                        phoneCode,
                                        phoneNumber,
                                        "device/delete-user",
                                        it.signature,
                                        false
                                    ) { isVerified: Boolean, signature: String? ->
                                        if (isVerified && signature != null) {
                                            // Runs only when verification succeeded and returned a
                                            // non-null signature. Any other outcome leaves the
                                            // screens as they are, with nothing further shown.
                                            DeviceManagementNetwork.deviceDeleteUser(
                                                account,
                                                signature
                                            ) {
                                                if (it.isSuccess) {
                                                    // After the account's service is cancelled, every
                                                    // button on the completion screen sets
                                                    // needCheckDevice and closes the list, so the caller
                                                    // is always told to re-check.
                                                    C8_ServiceCancellationCompleteUi(activity).let { ui2 ->
                                                        ui2.show(object : OnBaseButtonListener {
                                                            override fun onActive(summit: Bundle?) {
                                                                needCheckDevice = true
                                                                c1.onClose()
                                                                ui2.finish()
                                                            }

                                                            override fun onCancel() {
                                                                needCheckDevice = true
                                                                c1.onClose()
                                                                ui2.finish()
                                                            }

                                                            override fun onClose() {
                                                                needCheckDevice = true
                                                                c1.onClose()
                                                                ui2.finish()
                                                            }
                                                        })
                                                    }
                                                } else {
                                                    // A failed deleteUser call shows the generic error
                                                    // guide, and the list closes only if the user picks
                                                    // close.
                                                    error(
                                                        it.resultCode.toString()
                                                    ) { confirmed ->
                                                        if (!confirmed) c1.onClose()
                                                    }
                                                }
                                            }
                                        }
                                    }.start()
                                } else {
                                    // Same 3005 handling as in the phone-change branch.
                                    if (it.resultCode == 3005) {
                                        C3_VerificationCodeLimitErrorGuideUi(activity).let { ui2 ->
                                            ui2.show(object : OnBaseButtonListener {
                                                override fun onActive(summit: Bundle?) {
                                                    ui2.finish()
                                                }

                                                override fun onCancel() {
                                                    ui2.finish()
                                                }

                                                override fun onClose() {
                                                    c1.onClose()
                                                    ui2.finish()
                                                }
                                            })
                                        }
                                    } else {
                                        error(
                                            it.resultCode.toString()
                                        ) { confirmed ->
                                            if (!confirmed) c1.onClose()
                                        }
                                    }
                                }
                                // The cancellation guide is finished once its SMS request returns,
                                // the same way as at 149.
                                ui.finish()
                            }
                        }

                        override fun onCancel() {
                            ui.finish()
                        }

                        override fun onClose() {
                            c1.onClose()
                            ui.finish()
                        }
                    })
                }
            }

            // Reports the flag before finishing the list UI.
            override fun onClose() {
                callback(needCheckDevice)
                c1.finish()
            }
        })
    }

    /**
     * Shows an error guide for the given code. Active and cancel report true and leave the
     * caller's screen open; close reports false, which callers here use to close the list.
     */
    fun error(errorCode: String, listener: (Boolean) -> Unit) {
        A6_ErrorGuideUi(activity, errorCode).let { ui ->
            ui.show(object : OnErrorGuideListener {
                override fun onActive(summit: Bundle?) {
                    listener(true)
                    ui.finish()
                }

                override fun onCancel() {
                    listener(true)
                    ui.finish()
                }

                override fun onClose() {
                    listener(false)
                    ui.finish()
                }

                override fun onContactCustomerSupport() {
                    // Opens the customer support URL in a new task and leaves the guide open. The
                    // listener is not called, so the user can still pick another button
                    // afterwards.
                    activity.startActivityCatching(Intent(Intent.ACTION_VIEW, Uri.parse(UrlManager.WithHive.customerAsk)).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK })
                }
            })
        }
    }
}
