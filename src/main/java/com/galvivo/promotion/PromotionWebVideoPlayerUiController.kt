/*
 * Replaces the YouTube player's own controls with a root view and a single close button, and
 * passes close taps to a listener. The close button starts hidden and appears on any touch-down on
 * the root view, or when a one-shot show timer finishes. An optional hide timer then hides it
 * again. Both timers read the delay fields only when they are created, so the delay setters must
 * be called before showCloseButton or setCloseButtonShowTimer. The menu keeps the items it is
 * given but never displays them, and every player event callback is ignored.
 */
package com.galvivo.promotion

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.prilerex.androidyoutubeplayer.player.PlayerConstants
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer
import com.prilerex.androidyoutubeplayer.player.listeners.YouTubePlayerListener
import com.prilerex.androidyoutubeplayer.ui.PlayerUiController
import com.prilerex.androidyoutubeplayer.ui.menu.YouTubePlayerMenu
import com.galvivo.Configuration
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect

class PromotionWebVideoPlayerUiController(view: View, youTubePlayer: YouTubePlayer, private val playerUiControllerListener: PlayerUiControllerListener) : PlayerUiController, YouTubePlayerListener {
    private val youTubePlayerMenu: PromotionWebVideoPlayerMenu
    private val closeButton: ImageView
    private val rootView: View
    /**
     * While false, the root touch listener consumes every touch, so the player underneath receives
     * none.
     */
    private var enableUserInteraction: Boolean = false

    /**
     * Stays set once created and is never cleared, so the show timer runs at most once per
     * controller.
     */
    private var timerCloseButtonShow: CountDownTimer? = null
    /**
     * Non-null only while a hide countdown is pending; hideCloseButton resets it to null.
     */
    private var timerCloseButtonHide: CountDownTimer? = null

    /**
     * Both delays start at -1 as "unset". The hide timer is armed only when its delay is above
     * zero.
     */
    private var delayToShowCloseButton: Long = -1
    private var delayToHideCloseButton: Long = -1

    interface PlayerUiControllerListener {
        fun onCloseButton()
    }

    /**
     * Overload for a nullable flag; passing null throws a NullPointerException at the !! operator.
     */
    fun showUi(b: Boolean?): PlayerUiController {
        return showUi(b!!)
    }

    /**
     * The controller registers as a player listener, but no player event changes this UI.
     */
    override fun onCurrentSecond(youTubePlayer: YouTubePlayer, v: Float?) {}

    override fun onError(youTubePlayer: YouTubePlayer, playerError: PlayerConstants.PlayerError) {}

    override fun onReady(youTubePlayer: YouTubePlayer) {}

    override fun onStateChange(youTubePlayer: YouTubePlayer, playerState: PlayerConstants.PlayerState) {}
    override fun onVideoId(youTubePlayer: YouTubePlayer, s: String) {}
    override fun onVideoLoadedFraction(youTubePlayer: YouTubePlayer, v: Float?) {}

    /**
     * Stores menu items in a list only; show and dismiss do nothing, so the items never appear.
     */
    inner class PromotionWebVideoPlayerMenu(context: Context) : YouTubePlayerMenu {

        private val menuItems = ArrayList<MenuItem>()

        override fun addItem(menuItem: MenuItem): YouTubePlayerMenu {
            menuItems.add(menuItem)
            return this
        }

        override fun removeItem(menuItem: MenuItem): YouTubePlayerMenu {
            menuItems.remove(menuItem)
            return this
        }


        /**
         * An index outside the list throws IndexOutOfBoundsException from removeAt.
         */
        override fun removeItem(i: Int): YouTubePlayerMenu {
            menuItems.removeAt(i)
            return this
        }

        override fun show(view: View) {}
        override fun dismiss() {}
    }

    init {
        val context = Configuration.context
        youTubePlayerMenu = PromotionWebVideoPlayerMenu(context)
        rootView = view.findViewById(Resource.getViewId(context, "youtube_control_dialog"))
        closeButton = view.findViewById(Resource.getViewId(context, "iv_close_button")) as ImageView

        // Scaling the decoded bitmap to its own width and height gives a same-size filtered copy
        // for the button image.
        val x = BitmapFactory.decodeResource(context.resources, Resource.getDrawableId(context, "hive_promotion_btn_native_x"))
        closeButton.setImageBitmap(Bitmap.createScaledBitmap(x, x.width, x.height, true))
        // Pressing shows a translucent white overlay (alpha 117 of 255). A click only notifies the
        // listener and does not hide anything here.
        closeButton.setTouchEffect(Color.argb(117, 255, 255, 255), onClickListener = {
            playerUiControllerListener.onCloseButton()
        })
        closeButton.visibility = View.GONE

        // Touches are consumed unless user interaction is enabled
        rootView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                // Only ACTION_DOWN shows the button, so a single tap or drag triggers it once.
                showCloseButton()
            }
            return@setOnTouchListener !enableUserInteraction
        }

    }

    override fun showUi(aBoolean: Boolean): PlayerUiController {
        rootView.visibility = if (aBoolean) View.VISIBLE else View.GONE
        return this
    }

    /**
     * A hide timer is armed only when none is pending, so repeated taps do not restart the
     * countdown. For example, with a delay of 3000 and taps at 0 and 2000 ms, the button hides at
     * about 3000 ms.
     */
    fun showCloseButton() {
        closeButton.visibility = View.VISIBLE
        if (timerCloseButtonHide == null && delayToHideCloseButton > 0) {
            // The tick interval is irrelevant because onTick is empty; only onFinish acts.
            timerCloseButtonHide = object : CountDownTimer(delayToHideCloseButton, 1000) {
                override fun onTick(l: Long) {}
                override fun onFinish() {
                    // Posting to the main looper makes the visibility change run on the UI thread.
                    val handler = Handler(Looper.getMainLooper())
                    handler.post {
                        hideCloseButton()
                    }
                }
            }
            timerCloseButtonHide!!.start()
        }
    }

    fun setCloseButtonShowTimer() {
        if (timerCloseButtonShow == null) {
            timerCloseButtonShow = object : CountDownTimer(delayToShowCloseButton, 1000) {
                override fun onTick(l: Long) {}
                override fun onFinish() {
                    val handler = Handler(Looper.getMainLooper())
                    handler.post {
                        showCloseButton()
                    }
                }
            }
            timerCloseButtonShow!!.start()
        }
    }

    /**
     * Cancelling and clearing the hide timer lets the next showCloseButton arm a fresh countdown.
     */
    private fun hideCloseButton() {
        closeButton.visibility = View.GONE
        if (timerCloseButtonHide != null) {
            timerCloseButtonHide!!.cancel()
            timerCloseButtonHide = null
        }
    }

    /**
     * Affects only hide timers created afterwards, not one already running.
     */
    fun setDelayToHideCloseButton(mDelayToHideCloseButton: Long) {
        delayToHideCloseButton = mDelayToHideCloseButton
    }

    fun setDelayToShowCloseButton(mDelayToShowCloseButton: Long) {
        delayToShowCloseButton = mDelayToShowCloseButton
    }

    fun setEnableUserInteraction(mEnableUserInteraction: Boolean) {
        enableUserInteraction = mEnableUserInteraction
    }
}
