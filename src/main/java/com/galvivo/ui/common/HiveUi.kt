/*
 * HiveUi shows web content in a HiveUiActivity and reacts to that activity's lifecycle. show()
 * builds the launch intent, adding a clear-background flag for fullscreen data, and hands itself
 * to HiveUiActivity.launch. In onCreate, the concrete HiveViewData subtype picks the view to
 * build, and an unknown subtype finishes the activity. Register the OnClosedListener before
 * onCreate runs, because the view gets the listener when it is built. Both a back press and a
 * destroy that was not a finish or recreate report a close.
 */
package com.galvivo.ui.common

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout

import com.prilerex.hivecore.Logger
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.R
import com.galvivo.ui.common.model.HiveCustomViewBannerData
import com.galvivo.ui.common.model.HiveFullscreenViewData
import com.galvivo.ui.common.model.HiveViewData
import com.galvivo.ui.common.model.OnClosedListener
import com.galvivo.ui.common.view.HiveCustomViewBanner
import com.galvivo.ui.common.view.HiveFullscreenView
import com.galvivo.ui.common.view.HiveView

class HiveUi(
    private val activity: Activity,
    private val hiveViewData: HiveViewData
) : OnActivityLifecycle() {

    private val TAG = HiveUi::class.java.simpleName
    private var listener: OnClosedListener? = null

    /**
     * Only one listener is held, so a second call replaces the first. Returning this allows
     * chaining with show().
     */
    fun addOnClosedListener(listener: OnClosedListener): HiveUi {
        this.listener = listener
        return this
    }

    fun show() {
        Logger.d(TAG, "show()")

        val intent = Intent()
        if (hiveViewData is HiveFullscreenViewData) {
            // We need to clear background
            intent.putExtra("hive_ui_clear_background", true)
        }

        // Passing this lets the activity call the lifecycle overrides below.
        HiveUiActivity.launch(activity, intent, this)
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        activity.setContentView(R.layout.hive_socialv4_ui)
        val layout = activity.findViewById<FrameLayout>(R.id.socialv4_layout)
        // Any other HiveViewData subtype leaves view null, which finishes the activity.
        val view: HiveView?

        view = when (hiveViewData) {
            is HiveCustomViewBannerData -> {
                HiveCustomViewBanner(activity, hiveViewData, listener)
            }
            is HiveFullscreenViewData -> {
                HiveFullscreenView(activity, hiveViewData, listener)
            }
            else -> {
                null
            }
        }

        if (view != null) {
            layout.addView(view)
        } else {
            Logger.w(TAG, "HiveView did not create. will finish()")
            activity.finish()
        }
    }

    override fun onBackPressed(): Boolean {
        Logger.d(TAG, "onBackPressed()")
        // A back press counts as a close.
        listener?.onClosed()
        return false
    }

    override fun onDestroy(activity: Activity) {
        Logger.d(TAG, "onDestroy()")

        val recreate = if (activity is HiveUiActivity) activity.isRecreate() else false

        // A close is reported here only when destruction came neither from finish nor from a
        // recreate, such as a configuration change. This avoids a false close while the UI is
        // rebuilt.
        if (!isCalledFinish && !recreate) {
            Logger.d(TAG, "unexpected onDestroy()")
            listener?.onClosed()
        }
    }
}
