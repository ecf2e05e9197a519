/*
 * Runs a device-management screen as the lifecycle handler of a HiveUiActivity. show() launches
 * that activity with the system orientation and hands it this object. onCreate then stores the
 * activity, inflates resId, wires the close, active and cancel buttons and styles them through
 * refresh(). Each button, and the back key, routes through onActive, onCancel or onClose, which
 * call the listener passed to show() or finish the activity when it is null. onDestroy clears the
 * showing state so that show() can launch again.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.prilerex.hivecore.Logger
import com.galvivo.ui.Configuration
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.effect.setVisibleEffect

/**
 * Base for device-management screens hosted in a HiveUiActivity; this object receives that
 * activity's lifecycle callbacks and inflates resId into it.
 */
abstract class A0_BaseDeviceManagementUi(private val parentActivity: Activity, private val resId: Int) : OnActivityLifecycle() {
    /**
     * Holds the runtime simple class name, so log lines name the concrete subclass rather than
     * this base.
     */
    protected val tag: String = this::class.java.simpleName
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while the screen is on
     * display.
     */
    protected var launchActivity: Activity? = null

    protected var closeButton: AppCompatImageView? = null
    protected var cancelButton: TextView? = null
    protected var activeButton: TextView? = null

    /**
     * Drives the active button's enabled state and theme styling in refresh(); its first value is
     * read from the layout in onCreate.
     */
    var isActive: Boolean = false
        protected set
    var isShowing: Boolean = false
        protected set

    protected open var listener: OnBaseButtonListener? = null

    open fun show(listener: OnBaseButtonListener? = null) {
        Logger.d("[DeviceManagement] $tag - show()")
        // A second call while showing does nothing, and the listener from the first call is kept.
        if (isShowing.not()) {
            this.listener = listener

            // The current orientation goes along as an extra, so the launched activity can open in
            // the same orientation.
            val systemScreenOrientation = Configuration.hiveOrientation.getSystemScreenOrientation(parentActivity)
            val intent = Intent().apply { putExtra("hive_ui_activity_orientation", systemScreenOrientation) }
            HiveUiActivity.launch(parentActivity, intent, this)
        }
    }

    open fun refresh() {
        Logger.d("[DeviceManagement] $tag - refresh()")
        // Only while showing, because the button references are valid only between onCreate and
        // onDestroy.
        if (isShowing) {
            launchActivity?.let {
                // View changes must run on the UI thread, since refresh() may be called from any
                // thread.
                it.runOnUiThread {
                    if (isActive) {
                        activeButton?.isEnabled = true
                        // Theme attributes are resolved to resource ids, so the active and
                        // inactive looks come from the current theme.
                        val drawable = ContextCompat.getDrawable(it, TypedValue().apply { it.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonActive, this, true) }.resourceId)
                        activeButton?.background = drawable
                        val color = ContextCompat.getColor(it, TypedValue().apply { it.theme.resolveAttribute(R.attr.hiveDeviceManagementFontColorActive, this, true) }.resourceId)
                        activeButton?.setTextColor(color)
                    } else {
                        activeButton?.isEnabled = false
                        val drawable = ContextCompat.getDrawable(it, TypedValue().apply { it.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonInActive, this, true) }.resourceId)
                        activeButton?.background = drawable
                        val color = ContextCompat.getColor(it, TypedValue().apply { it.theme.resolveAttribute(R.attr.hiveDeviceManagementFontColorInActive, this, true) }.resourceId)
                        activeButton?.setTextColor(color)
                    }
                }
            }
        } else {
            Logger.d("[DeviceManagement] $tag - refresh, is not showing")
        }
    }

    open fun finish() {
        launchActivity?.finish()
    }

    open fun onActive() {
        // Posting to the main looper delivers the callback after the current click or lifecycle
        // call returns.
        Handler(Looper.getMainLooper()).post {
            // With no listener, the screen finishes itself.
            listener?.onActive() ?: run { finish() }
        }
    }

    open fun onCancel() {
        Handler(Looper.getMainLooper()).post {
            listener?.onCancel() ?: run { finish() }
        }
    }

    open fun onClose() {
        Handler(Looper.getMainLooper()).post {
            listener?.onClose() ?: run { finish() }
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        Logger.d("[DeviceManagement] $tag - onCreate()")

        // Vector drawables from resources cannot be inflated below API 21 without compat support.
        if (Build.VERSION.SDK_INT <= 20) {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }

        // Stored before any UI work, because refresh() at the end of this method needs it.
        launchActivity = activity

        isShowing = true

        activity.setContentView(resId)
        if (activity is HiveUiActivity) {
            activity.setFullScreen()
        }

        closeButton = (activity.findViewById<View>(R.id.hive_device_management_button_close) as? AppCompatImageView)?.apply {
            setVisibleEffect(1.0f, 0.8f) {
                Logger.d("[DeviceManagement] ${this.tag} - closeButton()")
                onClose()
            }
        }

        activeButton = (activity.findViewById<View>(R.id.hive_device_management_active_button) as? TextView)?.apply {
            // Copies the enabled state from the layout, so refresh() keeps the inflated state.
            isActive = this.isEnabled
            setTouchEffect {
                Logger.d("[DeviceManagement] ${this.tag} - activeButton()")
                onActive()
            }
        }

        cancelButton = (activity.findViewById<View>(R.id.hive_device_management_cancel_button) as? TextView)?.apply {
            setTouchEffect(Color.argb(117, 255, 255, 255)) {
                Logger.d("[DeviceManagement] ${this.tag} - cancelButton()")
                onCancel()
            }
        }

        // Applies the theme styling that matches isActive to the freshly inflated button.
        refresh()
    }

    override fun onDestroy(activity: Activity) {
        Logger.d("[DeviceManagement] $tag - onDestroy()")

        val isUiRecreate = if (activity is HiveUiActivity) {
            activity.isRecreate()
        } else {
            false
        }

        // Reports a close only when the screen is going away for good. A finish flagged by
        // isCalledFinish or a recreate from onConfigurationChanged does not count as a close.
        if (isCalledFinish.not() && isUiRecreate.not()) {
            onClose()
        }

        // Resetting these lets a later show() launch again and keeps refresh() off destroyed
        // views.
        isShowing = false
        launchActivity = null
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: android.content.res.Configuration) {
        Logger.d("[DeviceManagement] $tag - onConfigurationChanged()")
        // Rebuilds the activity, so onCreate inflates resId again for the new configuration.
        activity.recreate()
    }

    override fun onBackPressed(): Boolean {
        Logger.d("[DeviceManagement] $tag - onBackPressed()")
        onCancel()
        // Returning true consumes the back key, so back acts the same as the cancel button.
        return true
    }
}
