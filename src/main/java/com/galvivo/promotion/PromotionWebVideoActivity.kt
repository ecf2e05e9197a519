/*
 * Plays one YouTube video full screen and reports how playback ended. The video and its settings
 * come from string extras on the launching intent, and the outcome goes back as an int "result"
 * extra on a copy of that intent. onCreate parses the extras into fields, then either builds the
 * player or finishes at once with UNABLE_TO_PLAY when the video id is empty. The player listener
 * starts the video when ready and, on ENDED, replays or finishes, while the controller's close
 * button cancels. Each path sets RESULT_OK, so callers must read the "result" extra; onDestroy
 * fills in UNDEFINED_RESULT if no outcome was recorded.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.prilerex.androidyoutubeplayer.player.PlayerConstants
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer
import com.prilerex.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener
import com.prilerex.androidyoutubeplayer.player.listeners.YouTubePlayerListener
import com.prilerex.androidyoutubeplayer.player.options.IFramePlayerOptions
import com.prilerex.androidyoutubeplayer.player.views.YouTubePlayerView
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.Resource
import com.galvivo.ui.Util

internal class PromotionWebVideoActivity : AppCompatActivity() {

    private val mActivity: PromotionWebVideoActivity = this
    private lateinit var mIntent: Intent
    private var mYTVideoId: String? = null
    private var mQueryParameter: String? = null
    private var mAutoPlay: Boolean = false
    private var mEnableUserInteraction: Boolean = false
    private var mDelayToShowCloseButton: Long = -1
    private var mDelayToHideCloseButton: Long = -1
    private var mLoop: Boolean = false
    /**
     * Records which outcome was already passed to setResult; onDestroy compares it with
     * UNDEFINED_RESULT so a recorded outcome is not overwritten.
     */
    private var mResult = UNDEFINED_RESULT
    private var mYTPlayerView: YouTubePlayerView? = null
    private var promotionWebVideoPlayerUiController: PromotionWebVideoPlayerUiController? = null

    companion object {
        private const val TAG = "PromotionWebVideoActivity"
        /**
         * Values written to the "result" extra of the returned intent.
         */
        val UNDEFINED_RESULT = -1
        val VIDEO_PLAY_FINISHED = 0
        val VIDEO_PLAY_CANCELED = 1
        val UNABLE_TO_PLAY = 2
    }

    override fun attachBaseContext(newBase: Context?) {
        newBase?.let {
            super.attachBaseContext(HiveActivity.attachBaseContext(newBase))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(Resource.getLayoutId(this, "promotion_webvideo_main"))

        mIntent = intent

        val decorView = window.decorView
        // uiFlags is only logged; the decor view's visibility handling is set up by Util.
        val uiFlags = mIntent.getIntExtra("uiFlags", 0)
        LoggerImpl.d(TAG, "Ya uiFlags of this : " + decorView.systemUiVisibility)
        LoggerImpl.d(TAG, "Ya uiFlags from intent : $uiFlags")
        LoggerImpl.d("TAG","call setSystemUiVisibility")
        Util.setOnSystemUiVisibilityChangeListener(decorView)


        mYTVideoId = mIntent.getStringExtra("videoId")
        // showAfter and hideAfter are seconds given as text, turned into milliseconds, e.g. "5"
        // becomes 5000. An empty or missing showAfter gives 3000 ms; toLong throws
        // NumberFormatException on non-numeric text.
        val showAfter = mIntent.getStringExtra("showAfter")
        if (!TextUtils.isEmpty(showAfter)) {
            mDelayToShowCloseButton = showAfter!!.toLong() * 1000
        } else {
            mDelayToShowCloseButton = 3 * 1000
        }

        val hideAfter = mIntent.getStringExtra("hideAfter")
        if (!TextUtils.isEmpty(hideAfter)) {
            mDelayToHideCloseButton = hideAfter!!.toLong() * 1000
        } else {
            // -1 is passed to the controller when no hide delay is given.
            mDelayToHideCloseButton = -1
        }

        val queryParameter = mIntent.getStringExtra("queryParameter")
        if (!TextUtils.isEmpty(queryParameter)) {
            mQueryParameter = queryParameter
        } else {
            mQueryParameter = null
        }

        // autoplay, enableUserInteraction and loop are true only for exactly "1"; "true", "yes" or
        // "0" all give false.
        val autoplay = mIntent.getStringExtra("autoplay")
        if (!TextUtils.isEmpty(autoplay)) {
            mAutoPlay = "1" == autoplay
        } else {
            mAutoPlay = false
        }

        val enableUserInteraction = mIntent.getStringExtra("enableUserInteraction")
        if (!TextUtils.isEmpty(enableUserInteraction)) {
            mEnableUserInteraction = "1" == enableUserInteraction
        } else {
            mEnableUserInteraction = false
        }

        val loop = mIntent.getStringExtra("loop")
        if (!TextUtils.isEmpty(loop)) {
            mLoop = "1" == loop
        } else {
            mLoop = false
        }

        if (!TextUtils.isEmpty(mYTVideoId)) {
            mYTPlayerView =
                findViewById<View>(Resource.getViewId(this, "youtube_player_view")) as YouTubePlayerView?
            initYouTubePlayerView()
        } else {
            // Copying the launching intent returns the caller's own extras together with result
            // and errorMessage.
            val data = Intent(mIntent)
            data.putExtra("result", UNABLE_TO_PLAY)
            data.putExtra("errorMessage", "invalid_parameter")
            mActivity.setResult(Activity.RESULT_OK, data)
            mResult = UNABLE_TO_PLAY

            finish()
        }

    }

    private fun initYouTubePlayerView() {
        // Adding the view as an observer lets it receive this activity's lifecycle events.
        mYTPlayerView?.let {
            lifecycle.addObserver(mYTPlayerView!!)
        }
        val opts = IFramePlayerOptions.Builder()
        // The stored query string is split into keys, and each key except "playlist" becomes a
        // string player option. For example, "rel=0&playlist=abc" adds only rel with value "0".
        if (!TextUtils.isEmpty(mQueryParameter)) {
            val builder = Uri.Builder()
            builder.encodedQuery(mQueryParameter)
            val uri = builder.build()
            for (s in uri.queryParameterNames) {
                if (s == "playlist") {
                    continue
                }
                opts.addString(s, uri.getQueryParameter(s))
            }
        }

        val playerListener = object : AbstractYouTubePlayerListener() {
            override fun onReady(youTubePlayer: YouTubePlayer) {
                youTubePlayer.let {
                    play(youTubePlayer)
                }
            }

            override fun onError(youTubePlayer: YouTubePlayer?, error: PlayerConstants.PlayerError?) {
                super.onError(youTubePlayer, error)
            }

            override fun onStateChange(youTubePlayer: YouTubePlayer, playerState: PlayerConstants.PlayerState?) {
                super.onStateChange(youTubePlayer, playerState)
                LoggerImpl.d(TAG, "PlayerState : $playerState")

                // Only ENDED is acted on. With loop set, play runs again and starts from 0 s, by
                // load or cue according to mAutoPlay.
                if (playerState == PlayerConstants.PlayerState.ENDED) {
                    if (!mLoop) {
                        onFinishVideo()
                    } else {
                        play(youTubePlayer)
                    }
                }
            }
        }

        mYTPlayerView?.initializePlayer(playerListener,true,opts.build())
        // The built-in controls are hidden so that only the inflated promotion control layout is
        // shown.
        mYTPlayerView?.playerUiController?.showUi(false)

        val customPlayerUi =
            mYTPlayerView?.inflateCustomPlayerUi(Resource.getLayoutId(Configuration.context, "promotion_video_control_dialog"))
        val youTubePlayer = mYTPlayerView?.youTubePlayer

        val playerUiControllerListener = object : PromotionWebVideoPlayerUiController.PlayerUiControllerListener {
            override fun onCloseButton() {
                onCancelVideo()
            }

        }

        // The controller is created only when both the inflated layout and the player are
        // non-null; otherwise it stays null and no close button or timers exist.
        customPlayerUi?.let {
            youTubePlayer?.let { it1 ->
                promotionWebVideoPlayerUiController = PromotionWebVideoPlayerUiController(customPlayerUi,it1,playerUiControllerListener)
                promotionWebVideoPlayerUiController?.run {
                    setDelayToHideCloseButton(mDelayToHideCloseButton)
                    setDelayToShowCloseButton(mDelayToShowCloseButton)
                    setEnableUserInteraction(mEnableUserInteraction)
                }
            }
        }

        // The cast requires the controller to implement YouTubePlayerListener; once registered, it
        // gets the same playback events as the listener above.
        mYTPlayerView?.addYouTubePlayerListener(promotionWebVideoPlayerUiController as YouTubePlayerListener?)
        mYTPlayerView?.enterFullScreen()
    }

    private fun play(youTubePlayer: YouTubePlayer) {
        // With autoplay, loadVideo starts playback at 0 s and the close button waits for the
        // controller's show timer. Without it, cueVideo only prepares the video, and the close
        // button is shown at once.
        if (mAutoPlay) {
            youTubePlayer.loadVideo(mYTVideoId, 0f)
            promotionWebVideoPlayerUiController?.setCloseButtonShowTimer()
        } else {
            youTubePlayer.cueVideo(mYTVideoId, 0f)
            promotionWebVideoPlayerUiController?.showCloseButton()
        }
    }


    fun onCancelVideo() {
        // Posting to the main looper runs setResult and finish on the main thread, whichever
        // thread calls this method.
        Handler(mainLooper).post {
            val data = Intent(mIntent)
            data.putExtra("result", VIDEO_PLAY_CANCELED)
            mActivity.setResult(Activity.RESULT_OK, data)
            mResult = VIDEO_PLAY_CANCELED
            finish()
        }
    }

    /**
     * Runs when the video ends with loop off. The result extra is VIDEO_PLAY_FINISHED, posted to
     * the main thread like onCancelVideo.
     */
    fun onFinishVideo() {
        Handler(mainLooper).post {
            val data = Intent(mIntent)
            data.putExtra("result", VIDEO_PLAY_FINISHED)
            mActivity.setResult(Activity.RESULT_OK, data)
            mResult = VIDEO_PLAY_FINISHED
            finish()
        }
    }

    override fun onDestroy() {
        LoggerImpl.d(TAG, "onDestroy()")
        // Only when none of the three paths recorded an outcome, the caller still gets a result
        // extra, holding -1.
        if (mResult == UNDEFINED_RESULT) {
            val data = Intent(mIntent)
            data.putExtra("result", UNDEFINED_RESULT)
            mActivity.setResult(Activity.RESULT_OK, data)
        }
        super.onDestroy()
    }

    // Back navigation is ignored while the video is shown.
    override fun onBackPressed() {
    }
}
