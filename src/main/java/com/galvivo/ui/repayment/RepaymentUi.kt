/*
 * Runs a repayment screen inside a separate host activity launched through HiveUiActivity, with
 * this object receiving that activity's lifecycle callbacks. show stores the listener and launches
 * the host. onCreate then inflates the layout, binds the views, wires the two buttons and calls
 * refresh, which fills the texts from RepaymentSource. isShowing and lunchActivity are set in
 * onCreate and cleared in onDestroy, so refresh does nothing while the host is absent. Apart from
 * onBackPressed, every lifecycle callback is also forwarded to the optional activityLifecycle.
 */
package com.galvivo.ui.repayment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import android.util.TypedValue
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prilerex.hivecore.Logger
import com.galvivo.ui.Configuration
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.R
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.repayment.model.RepaymentListener
import com.galvivo.ui.repayment.source.RepaymentSource

internal class RepaymentUi(
    private val parentActivity: Activity,
    private val dataSource: RepaymentSource,
    var activityLifecycle: OnActivityLifecycle? = null
) : OnActivityLifecycle() {

    /**
     * Host activity while the screen is open; refresh posts its view updates to this activity and
     * returns early when it is null.
     */
    var lunchActivity: Activity? = null

    /**
     * Set true in onCreate rather than in show, and false in onDestroy; show ignores calls while
     * it is true.
     */
    var isShowing: Boolean = false
        private set

    /**
     * Stored by show and handed to the item adapter in onCreate, so it has to be set before the
     * host activity is created.
     */
    private var listener: RepaymentListener? = null

    /**
     * These views are bound in onCreate; refresh only reaches them after checking isShowing, which
     * onCreate sets.
     */
    private lateinit var rectangle1Title: TextView
    private lateinit var rectangle1Content: TextView

    private lateinit var rectangle2Title: TextView
    private lateinit var rectangle2RecyclerViewAdapter: RepaymentItemViewAdapter
    private lateinit var rectangle2CsCode: TextView
    private lateinit var rectangle2InquireButton: TextView
    private lateinit var rectangle2StartGameButton: TextView

    fun show(repaymentListener: RepaymentListener) {
        Logger.d("[RepaymentUi] show")

        if (isShowing) {
            return
        }

        listener = repaymentListener

        // The parent's current system orientation goes to the host as the
        // hive_ui_activity_orientation intent extra, and this object is passed as the host's
        // lifecycle callback.
        val systemScreenOrientation = Configuration.hiveOrientation.getSystemScreenOrientation(parentActivity)
        val intent = Intent()
        intent.putExtra("hive_ui_activity_orientation", systemScreenOrientation)
        HiveUiActivity.launch(parentActivity, intent, this)
    }

    /**
     * Can be called from any thread because the view work is posted with runOnUiThread; it returns
     * without effect when the screen is not open or the host reference is gone.
     */
    fun refresh() {
        Logger.d("[RepaymentUi] refresh")

        if (!isShowing) {
            Logger.d("[RepaymentUi] is not showing")
            return
        }

        val activity = lunchActivity ?: return

        activity.runOnUiThread {

            rectangle1Title.text = dataSource.getGuideTitle()
            rectangle1Content.text = dataSource.getGuideContent()

            val title = activity.resources.getString(R.string.hive_repayment_repayment_item)
            val cases = activity.resources.getString(R.string.hive_repayment_cases)
            // With 2 of 5 items complete the title reads "<item string> (2/5 <cases string>)",
            // both strings coming from resources.
            rectangle2Title.text = "$title (${dataSource.getCompleteCount()}/${dataSource.getFullCount()} $cases)"
            // The adapter was given dataSource in onCreate, so a full data-set change makes it
            // rebind from the source's current state.
            rectangle2RecyclerViewAdapter.notifyDataSetChanged()

            rectangle2CsCode.text = "CS CODE : ${dataSource.getCsCode()}"
            rectangle2InquireButton.text =  activity.resources.getString(R.string.hive_repayment_customer_support)
            rectangle2StartGameButton.text = activity.resources.getString(R.string.hive_repayment_start_game)

            // Only a fully complete source enables the start button and gives it the theme's main
            // popup button background and white text; resolveAttribute turns each theme attribute
            // into a resource id that ContextCompat then loads.
            if (dataSource.isFullComplete()) {
                rectangle2StartGameButton.isEnabled = true
                val context: Context = activity
                val mainPopupButton = TypedValue()
                activity.theme.resolveAttribute(R.attr.hiveDefaultPopupMainButton, mainPopupButton, true)
                rectangle2StartGameButton.background = ContextCompat.getDrawable(context, mainPopupButton.resourceId)
                val white = TypedValue()
                activity.theme.resolveAttribute(R.attr.commonWhite, white, true)
                rectangle2StartGameButton.setTextColor(ContextCompat.getColor(context, white.resourceId))
            } else {
                // Only the enabled flag changes here; a background or text color applied by an
                // earlier refresh is left in place.
                rectangle2StartGameButton.isEnabled = false
            }
        }
    }

    /**
     * The views must be bound before refresh runs at the end, and activityLifecycle is notified
     * last, after the screen is filled.
     */
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        lunchActivity = activity

        isShowing = true
        activity.setContentView(R.layout.hive_repayment)

        rectangle1Title = activity.findViewById(R.id.hive_repayment_rectangle_1_title)
        rectangle1Content = activity.findViewById(R.id.hive_repayment_rectangle_1_content)

        rectangle2Title = activity.findViewById(R.id.hive_repayment_rectangle_2_title)
        val recyclerView = activity.findViewById<RecyclerView>(R.id.hive_repayment_rectangle_2_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // The adapter receives the listener stored by show and the same data source that refresh
        // reads.
        rectangle2RecyclerViewAdapter = RepaymentItemViewAdapter(activity, dataSource, listener)
        recyclerView.adapter = rectangle2RecyclerViewAdapter

        rectangle2CsCode = activity.findViewById(R.id.hive_repayment_rectangle_2_cs_code)
        rectangle2InquireButton =
            activity.findViewById(R.id.hive_repayment_rectangle_2_inquire_button)

        // The inquiry URL is read from the source on each tap and passed to the listener.
        rectangle2InquireButton.setTouchEffect {
            listener?.onInquiry(dataSource.getInquiryUrl())
        }

        rectangle2StartGameButton =
            activity.findViewById(R.id.hive_repayment_rectangle_2_start_game_button)
        rectangle2StartGameButton.setTouchEffect {
            // Taps are ignored unless the source is fully complete, matching the enabled state set
            // in refresh; otherwise the listener is told first and then the host finishes.
            if (dataSource.isFullComplete()) {
                listener?.onStartGame()
                activity.finish()
            }
        }

        refresh()
        activityLifecycle?.onCreate(activity, savedInstanceState)
    }

    override fun onRestart(activity: Activity) {
        activityLifecycle?.onRestart(activity)
    }

    override fun onStart(activity: Activity) {
        activityLifecycle?.onStart(activity)
    }

    override fun onNewIntent(activity: Activity, intent: Intent?) {
        activityLifecycle?.onNewIntent(activity, intent)
    }

    override fun onRestoreInstanceState(
        activity: Activity,
        savedInstanceState: Bundle?,
        persistentState: PersistableBundle?
    ) {
        activityLifecycle?.onRestoreInstanceState(activity, savedInstanceState, persistentState)
    }

    override fun onResume(activity: Activity) {
        activityLifecycle?.onResume(activity)
    }

    override fun onSaveInstanceState(activity: Activity, outState: Bundle) {
        activityLifecycle?.onSaveInstanceState(activity, outState)
    }

    override fun onPause(activity: Activity) {
        activityLifecycle?.onPause(activity)
    }

    override fun onStop(activity: Activity) {
        activityLifecycle?.onStop(activity)
    }

    override fun onDestroy(activity: Activity) {
        // A host that is not a HiveUiActivity counts as not recreating, so the listener hears
        // onDestroy only when both isCalledFinish and this flag are false.
        val isRecreate = (activity as? HiveUiActivity)?.isRecreate() ?: false
        if (!isCalledFinish && !isRecreate) {
            listener?.onDestroy()
        }

        // Cleared after the listener call so that later refresh calls return early and show can
        // launch the host again.
        isShowing = false
        lunchActivity = null
        activityLifecycle?.onDestroy(activity)
    }

    override fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {
        activityLifecycle?.onWindowFocusChanged(activity, hasFocus)
    }

    /**
     * Returns true without doing anything else, and back presses are not forwarded to
     * activityLifecycle.
     */
    override fun onBackPressed(): Boolean {
        return true
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: android.content.res.Configuration) {
        // Rebuild the screen so the layout and data match the new configuration.
        activity.recreate()
        activityLifecycle?.onConfigurationChanged(activity, newConfig)
    }

    override fun onMultiWindowModeChanged(
        activity: Activity,
        isInMultiWindowMode: Boolean,
        newConfig: android.content.res.Configuration
    ) {
        activityLifecycle?.onMultiWindowModeChanged(activity, isInMultiWindowMode, newConfig)
    }

    override fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        activityLifecycle?.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // The result is only logged and forwarded; this class does not act on it.
        Logger.d("[RepaymentUi] onActivityResult")
        activityLifecycle?.onActivityResult(activity, requestCode, resultCode, data)
    }
}
