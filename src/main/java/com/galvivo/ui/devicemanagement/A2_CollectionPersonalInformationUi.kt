package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.prilerex.hivecore.Logger
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import com.galvivo.ui.devicemanagement.model.OnPersonalInfoListener
import com.galvivo.ui.effect.setTouchEffect

/**
 * "A-2. Collection of personal information" screen: the active button is enabled once the player
 * checks the consent; "more" opens the full notice.
 */
class A2_CollectionPersonalInformationUi(parentActivity: Activity) :
    A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_a2_collection_personal_information) {

    private var checkButton: AppCompatImageView? = null
    private var isChecked = false

    @Deprecated(message = "Override function", replaceWith = ReplaceWith("show(listener: OnPersonalInfoListener?)"))
    override fun show(listener: OnBaseButtonListener?) { }

    fun show(listener: OnPersonalInfoListener?) {
        // onMore casts the stored listener back to OnPersonalInfoListener, so "more" works only
        // when shown through this overload.
        super.show(listener)
    }

    override fun refresh() {
        // Set before super.refresh so the active button always follows the consent state.
        isActive = isChecked
        if (isShowing) {
            launchActivity?.let { activity ->
                activity.runOnUiThread {
                    val resourceId = TypedValue().apply {
                        // The icons come from theme attributes, so each theme supplies its own on
                        // and off drawables.
                        activity.theme.resolveAttribute(if (isChecked) R.attr.hiveDeviceManagementButtonCheckOn else R.attr.hiveDeviceManagementButtonCheckOff, this, true)
                    }.resourceId
                    checkButton?.setImageDrawable(ContextCompat.getDrawable(activity, resourceId))
                }
            }
        }
        super.refresh()
    }

    private fun onMore() {
        // Posted, so the listener runs on the main thread after this click handler returns.
        Handler(Looper.getMainLooper()).post {
            (listener as? OnPersonalInfoListener)?.onMore()
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        // The row and its check icon both toggle the consent
        activity.findViewById<View>(R.id.hive_device_management_check_layout).setOnClickListener {
            Logger.d("[DeviceManagement] $tag - checkLayout()")
            isChecked = !isChecked
            refresh()
        }
        checkButton = (activity.findViewById<View>(R.id.hive_device_management_btn_check) as AppCompatImageView).apply {
            setTouchEffect {
                Logger.d("[DeviceManagement] $tag - checkButton()")
                isChecked = !isChecked
                refresh()
            }
        }
        activity.findViewById<View>(R.id.hive_device_management_btn_more).setTouchEffect {
            Logger.d("[DeviceManagement] $tag - moreButton()")
            onMore()
        }

        // Brings the new views in line with isChecked, which belongs to this object and outlives
        // the activity's views.
        refresh()
    }
}
