/*
 * Plays a promotional video full screen and reports the outcome to the caller through setResult,
 * always with RESULT_OK and an integer "result" extra, sometimes with an "errorMessage" extra as
 * well. onCreate reads the video id, developer key and close-button timings from the launching
 * intent, then initializes the YouTube player view; if that initialization fails,
 * playWithVideoView swaps the layout and uses YouTubeExtractor on a background HandlerThread to
 * find a stream URL for a VideoView. The playback listeners keep ytPlayerState current, and a
 * translucent YouTubeControlDialog is shown on pause; its close button appears after a delay and
 * cancels playback. Each path that ends playback calls prepareFinish to release the players, sets
 * mResult, then calls finish, and onDestroy reports UNDEFINED_RESULT only when mResult was never
 * set.
 */
package com.galvivo.promotion

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.util.DisplayMetrics
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.VideoView

import com.google.android.youtube.player.YouTubeBaseActivity
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerView
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.ui.Resource
import com.galvivo.ui.Util
import com.galvivo.ui.effect.setTouchEffect

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.URL
import java.net.URLDecoder
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import javax.net.ssl.HttpsURLConnection

/**
 * 하이브 플레이어 프로모션 전용의 Activity Class 입니다.
 *
 * 전달받은 videoId 의 영상을 YouTube 플레이어로 재생하고, 플레이어 초기화에 실패하면 VideoView 로 재생합니다.
 * 재생 결과는 "result" 값에 담겨 setResult 로 전달됩니다.
 */
class PromotionVideoActivity : YouTubeBaseActivity() {
    /**
     * Lets the anonymous listener objects below reach the activity, because inside an object
     * expression `this` is the listener, not the activity.
     */
    private val mActivity = this

    /**
     * Passed to YouTubePlayerView.initialize; when it is null or blank, onCreate finishes at once
     * with "invalid_parameter".
     */
    private var mYTDeveloperKey: String? = null
    private var mYTPlayerView: YouTubePlayerView? = null
    /**
     * Set only on the fallback path, so a non-null value means VideoView mode for onPause,
     * onResume and prepareFinish.
     */
    private var mVideoView: VideoView? = null

    private lateinit var mIntent: Intent

    /**
     * Set only after initialization succeeds, and nulled after release so that later lifecycle
     * callbacks skip the released player.
     */
    private var mYTPlayer: YouTubePlayer? = null
    /**
     * Built lazily on the first onPlaying or onPrepared call and discarded in onPause, so a fresh
     * dialog is built after the activity resumes.
     */
    private var mYTCtrlDialog: YouTubeControlDialog? = null
    /**
     * VideoView position in milliseconds, saved in onPause and restored with seekTo in onResume.
     */
    private var mCurrentPosition: Int = 0

    private var mYTVideoId: String = ""
    /**
     * Milliseconds before the close button appears. The control dialog sets it to 0 once the
     * button has been shown, so from then on any tap on the dialog shows the button immediately.
     */
    internal var mDelayToShowCloseButton: Long = -1 // ms
    /**
     * Milliseconds the close button stays visible; -1 (the default) means it is never hidden
     * automatically.
     */
    private var mDelayToHideCloseButton: Long = -1  // ms

    /**
     * The BACKGROUND_ values record what the player was doing when the activity paused, and
     * onResume uses them to decide whether to call play again.
     */
    enum class YTPlayerState {
        PLAYING,
        STARTED,
        PAUSED,
        STOPED,
        ENDED,
        BUFFERING,
        SEEK_TO,
        BACKGROUND_PLAYING,
        BACKGROUND_PAUSED
    }

    private var ytPlayerState = YTPlayerState.STOPED

    /**
     * On success, configures the player, starts the video and keeps the player; on failure,
     * switches to VideoView playback.
     */
    private var mOnInitializeListener: YouTubePlayer.OnInitializedListener = object : YouTubePlayer.OnInitializedListener {
        override fun onInitializationSuccess(
            provider: YouTubePlayer.Provider,
            youTubePlayer: YouTubePlayer,
            wasRestored: Boolean
        ) {
            youTubePlayer.let {
                it.setOnFullscreenListener(mOnFullScreenListener)
                it.setFullscreen(true)

                it.setPlaybackEventListener(mPlaybackEventListener)
                it.setPlayerStateChangeListener(mPlayerStateChangeListener)
                it.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL)
                it.addFullscreenControlFlag(8)

                // loadVideo both loads and starts the video; the player is stored only after all
                // listeners are attached.
                it.loadVideo(mYTVideoId)

                mYTPlayer = it
            }
        }

        override fun onInitializationFailure(
            provider: YouTubePlayer.Provider,
            youTubeInitializationResult: YouTubeInitializationResult
        ) {
            // Falls back to extracting a stream URL and playing it in a VideoView.
            playWithVideoView()
        }
    }

    /**
     * A no-op listener; the player is forced to full screen and nothing reacts to changes.
     */
    private var mOnFullScreenListener: YouTubePlayer.OnFullscreenListener = YouTubePlayer.OnFullscreenListener { }

    private var mPlaybackEventListener: YouTubePlayer.PlaybackEventListener = object : YouTubePlayer.PlaybackEventListener {
        // Marks the player as playing; on the first call the dialog is only posted for creation,
        // so the dismiss below does nothing then. On later calls, the dialog shown on pause is
        // removed.
        override fun onPlaying() {
            LoggerImpl.d(TAG, "PEL::onPlaying()")
            ytPlayerState = YTPlayerState.PLAYING
            if (null == mYTCtrlDialog) {
                val handler = Handler(mainLooper)
                handler.post { initControlDialog() }
            }

            mYTCtrlDialog?.dismiss()
        }

        override fun onPaused() {
            LoggerImpl.d(TAG, "PEL::onPaused()")
            // A BACKGROUND_PLAYING state set by onPause is kept, so the pause the player reports
            // while the activity goes to the background does not overwrite it, and onResume still
            // restarts playback.
            ytPlayerState = when (ytPlayerState) {
                YTPlayerState.BACKGROUND_PLAYING,
                YTPlayerState.PAUSED -> ytPlayerState
                else -> YTPlayerState.PAUSED
            }

            // The dialog may still be null if the pause comes before it was created, or after
            // onPause discarded it.
            mYTCtrlDialog?.show()
        }

        override fun onStopped() {
            LoggerImpl.d(TAG, "PEL::onStopped()")
            // Only a stop that follows onVideoEnded counts as a finished video; resetting to
            // STOPED keeps a second onStopped from finishing twice.
            if (YTPlayerState.ENDED == ytPlayerState) {
                ytPlayerState = YTPlayerState.STOPED
                LoggerImpl.d(TAG, "::PEL::onStopped() : with Video Ended")
                onFinishVideo()
            }
        }

        // Buffering and seeking only update the state, which onPause then maps to
        // BACKGROUND_PLAYING.
        override fun onBuffering(b: Boolean) {
            LoggerImpl.d(TAG, "PEL::onBuffering(" + b + ")")
            ytPlayerState = YTPlayerState.BUFFERING
        }

        override fun onSeekTo(i: Int) {
            LoggerImpl.d(TAG, "PEL::onSeekTo($i)")
            ytPlayerState = YTPlayerState.SEEK_TO
        }
    }

    private var mPlayerStateChangeListener: YouTubePlayer.PlayerStateChangeListener = object : YouTubePlayer.PlayerStateChangeListener {
        override fun onLoading() {
            LoggerImpl.d(TAG, "PSCL::onLoading()")
        }

        override fun onLoaded(s: String) {
            LoggerImpl.d(TAG, "PSCL::onLoaded($s)")
        }

        override fun onAdStarted() {
            LoggerImpl.d(TAG, "PSCL::onAdStarted()")
        }

        // onVideoEnded sets ENDED, which the next onStopped turns into VIDEO_PLAY_FINISHED.
        override fun onVideoStarted() {
            LoggerImpl.d(TAG, "PSCL::onVideoStarted()")
            ytPlayerState = YTPlayerState.STARTED
        }

        override fun onVideoEnded() {
            LoggerImpl.d(TAG, "PSCL::onVideoEnded()")
            ytPlayerState = YTPlayerState.ENDED
        }

        // Ends with UNABLE_TO_PLAY and the lowercased reason name, for example NOT_PLAYABLE
        // becomes "not_playable".
        override fun onError(errorReason: YouTubePlayer.ErrorReason) {
            LoggerImpl.d(TAG, "PSCL::onError($errorReason)")

            prepareFinish()

            // The result is a copy of the launching intent, so the caller gets its own extras back
            // along with "result".
            val data = Intent(mIntent)
            data.putExtra("result", UNABLE_TO_PLAY)
            data.putExtra("errorMessage", errorReason.toString().lowercase(Locale.getDefault()))
            mActivity.setResult(RESULT_OK, data)
            // Recording the result keeps onDestroy from overwriting it with UNDEFINED_RESULT.
            mResult = UNABLE_TO_PLAY
            finish()
        }
    }

    /**
     * Stays UNDEFINED_RESULT until some path ends playback; onDestroy checks it.
     */
    private var mResult = UNDEFINED_RESULT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme is set after super.onCreate but before setContentView, so it applies to the
        // inflated layout.
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen)
        setContentView(Resource.getLayoutId(this, "promotion_video_main"))

        mIntent = intent
        val decor = window.decorView
        Util.setOnSystemUiVisibilityChangeListener(decor)

        mYTVideoId = mIntent.getStringExtra("videoId") ?: ""
        mYTDeveloperKey = mIntent.getStringExtra("developerId")
        val showAfterStr = mIntent.getStringExtra("showAfter")
        // showAfter is in seconds, for example "5" gives 5000 ms; a missing or blank value gives
        // 3000 ms, and text that is not a whole number makes toLong throw.
        mDelayToShowCloseButton = if (!showAfterStr.isNullOrBlank()) showAfterStr.toLong() * 1000L else 3000L
        val hideAfterStr = mIntent.getStringExtra("hideAfter")
        // hideAfter "10" gives 10000 ms; a missing or blank value gives -1, so the button is never
        // hidden automatically.
        mDelayToHideCloseButton = if (!hideAfterStr.isNullOrBlank()) hideAfterStr.toLong() * 1000L else -1L

        // Both the video id and the developer key are required; otherwise the activity finishes
        // immediately with "invalid_parameter".
        if (mYTVideoId.isNotBlank() && !mYTDeveloperKey.isNullOrBlank()) {
            mYTPlayerView = findViewById<View>(
                    Resource.getViewId(
                            this,
                            "player"
                    )
            ) as YouTubePlayerView
            // Initialization completes asynchronously and calls mOnInitializeListener.
            mYTPlayerView?.initialize(mYTDeveloperKey, mOnInitializeListener)
        } else {
            prepareFinish()
            val data = Intent(mIntent)
            data.putExtra("result", UNABLE_TO_PLAY)
            data.putExtra("errorMessage", "invalid_parameter")
            mActivity.setResult(RESULT_OK, data)

            mResult = UNABLE_TO_PLAY
            finish()
        }
    }

    /**
     * Dismissing the dialog resumes the YouTube player; in VideoView mode mYTPlayer is null, so
     * the dismiss does nothing to playback.
     */
    private fun initControlDialog() {
        mYTCtrlDialog = YouTubeControlDialog(mActivity).apply {
            setOnDismissListener {
                mYTPlayer?.play()
            }
        }
    }

    /**
     * super is not called, so the back key never closes the activity; it ends only through the
     * close button, the end of the video or an error.
     */
    override fun onBackPressed() {
        LoggerImpl.d(TAG, "onBackPressed()")
    }

    /**
     * Invoked from the close button's touch callback; the work is posted to the main looper and
     * ends with VIDEO_PLAY_CANCELED.
     */
    fun onCancelVideo() {
        val handler = Handler(mainLooper)
        handler.post {
            prepareFinish()

            val data = Intent(mIntent)
            data.putExtra("result", VIDEO_PLAY_CANCELED)
            mActivity.setResult(RESULT_OK, data)
            mResult = VIDEO_PLAY_CANCELED
            finish()
        }
    }

    /**
     * Called when the YouTube player stops after the video ends, or when the VideoView completes;
     * it ends with VIDEO_PLAY_FINISHED.
     */
    fun onFinishVideo() {
        val handler = Handler(mainLooper)
        handler.post {
            prepareFinish()

            val data = Intent(mIntent)
            data.putExtra("result", VIDEO_PLAY_FINISHED)
            mActivity.setResult(RESULT_OK, data)
            mResult = VIDEO_PLAY_FINISHED
            finish()
        }
    }

    /**
     * Releases whichever player exists and nulls the reference, so onDestroy and the lifecycle
     * callbacks skip it afterwards; both references may already be null.
     */
    private fun prepareFinish() {
        mYTPlayer?.let {
            it.release()
            mYTPlayer = null
        }

        mVideoView?.let {
            it.stopPlayback()
            mVideoView = null
        }
    }

    override fun onPause() {
        LoggerImpl.d(TAG, "onPause()")

        // PAUSED becomes BACKGROUND_PAUSED, while PLAYING, BUFFERING and the other states become
        // BACKGROUND_PLAYING.
        ytPlayerState = when (ytPlayerState) {
            YTPlayerState.PAUSED -> YTPlayerState.BACKGROUND_PAUSED
            else -> YTPlayerState.BACKGROUND_PLAYING
        }

        // Dismissing also cancels the dialog's timers; a new dialog is built when playback reports
        // playing or prepared again.
        mYTCtrlDialog?.let { it.dismiss(); mYTCtrlDialog = null }

        mVideoView?.let {
            mCurrentPosition = it.currentPosition
            it.pause()
        }

        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        LoggerImpl.d(TAG, "onResume()")
        // The YouTube player is restarted only from BACKGROUND_PLAYING, so a video the user had
        // paused stays paused.
        mYTPlayer?.let {
            if (YTPlayerState.BACKGROUND_PLAYING == ytPlayerState) {
                LoggerImpl.d(TAG, "::onResume() : mYTPlayer's video is not ended. Try to play.")
                it.play()
            } else {
                LoggerImpl.d(TAG, "::onResume() : mYTPlayer's video is ended. Do nothing.")
                // do nothing
            }
        }
        // The VideoView always seeks back to the saved position and restarts.
        mVideoView?.let {
            it.seekTo(mCurrentPosition)
            it.start()
        }
    }

    override fun onDestroy() {
        LoggerImpl.d(TAG, "onDestroy()")

        // Releases players that no finishing path released, for example when the system destroys
        // the activity.
        mYTPlayer?.let {
            it.release()
            mYTPlayer = null
        }

        mVideoView?.let {
            it.stopPlayback()
            mVideoView = null
        }

        // For example, if the activity is destroyed without any path ending playback, the caller
        // receives result -1.
        if (mResult == UNDEFINED_RESULT) {
            val data = Intent(mIntent)
            data.putExtra("result", UNDEFINED_RESULT)
            mActivity.setResult(RESULT_OK, data)
        }

        super.onDestroy()
    }

    /**
     * Replaces the YouTube layout with one that holds a VideoView, wires its listeners, then
     * starts extracting a stream URL for the same video id.
     */
    private fun playWithVideoView() {
        setContentView(Resource.getLayoutId(this, "promotion_video_sub"))

        mVideoView = findViewById<View>(Resource.getViewId(this, "vv_youtube")) as VideoView
        mVideoView?.setOnCompletionListener {
            LoggerImpl.d(TAG, "::OCL::onCompletion(MediaPlayer)")
            onFinishVideo()
        }

        // Returning true tells VideoView the error is handled, so it skips its own error handling.
        mVideoView?.setOnErrorListener { mp, what, extra ->
            LoggerImpl.d(TAG, "::OCL::onError(MediaPlayer, what($what), extra($extra))")

            prepareFinish()

            val data = Intent(mIntent)
            data.putExtra("result", UNABLE_TO_PLAY)
            data.putExtra("errorMessage", "mediaplayer_error")
            mActivity.setResult(RESULT_OK, data)
            mResult = UNABLE_TO_PLAY
            finish()
            true
        }

        // Once the stream is prepared, the control dialog is created as it is in YouTube mode.
        mVideoView?.setOnPreparedListener {
            if (null == mYTCtrlDialog) {
                val handler = Handler(mainLooper)
                handler.post { initControlDialog() }
            }
        }

        val ytExtractor = YouTubeExtractor(mYTVideoId)
        ytExtractor.startExtracting(object : YouTubeExtractor.YouTubeExtractorListener {
            // Called on the main thread; a null videoUri means no stream matched any preferred
            // quality.
            override fun onSuccess(result: YouTubeExtractor.YouTubeExtractorResult) {
                val videoUri = result.videoUri
                if (null == videoUri) {
                    prepareFinish()

                    val data = Intent(mIntent)
                    data.putExtra("result", UNABLE_TO_PLAY)
                    data.putExtra("errorMessage", "mediaplayer_error")
                    mActivity.setResult(RESULT_OK, data)
                    mResult = UNABLE_TO_PLAY
                    finish()
                    return
                }
                mVideoView?.apply {
                    setVideoURI(videoUri)
                    start()
                }
            }

            override fun onFailure(error: Error) {
            }
        })
    }

    /**
     * Fetches the video info query string on a background thread, selects a stream URL by quality
     * preference and returns it, together with any thumbnail URLs, through a listener on the main
     * thread.
     */
    private class YouTubeExtractor(private val mVideoIdentifier: String) {
        /**
         * Checked while reading, before parsing and again on the main thread before each callback.
         */
        private var mCancelled = false

        /**
         * These values are compared with each stream's "itag" field when choosing a stream.
         */
        val YOUTUBE_VIDEO_QUALITY_SMALL_240 = 36
        val YOUTUBE_VIDEO_QUALITY_MEDIUM_360 = 18
        val YOUTUBE_VIDEO_QUALITY_HD_720 = 22
        val YOUTUBE_VIDEO_QUALITY_HD_1080 = 37

        /**
         * Each startExtracting call takes and removes the first entry, so successive calls use
         * successive values; the empty entry adds no el parameter.
         */
        private val mElFields: MutableList<String> = mutableListOf(
            "embedded",
            "detailpage",
            "vevo",
            ""
        )

        // By default, prefer the medium quality
        var preferredVideoQualities: List<Int> = listOf(
            YOUTUBE_VIDEO_QUALITY_MEDIUM_360,
            YOUTUBE_VIDEO_QUALITY_SMALL_240,
            YOUTUBE_VIDEO_QUALITY_HD_720,
            YOUTUBE_VIDEO_QUALITY_HD_1080
        )

        /**
         * Puts the extraction operation in a separate thread and returns immediately.
         */
        fun startExtracting(listener: YouTubeExtractorListener?) {
            val el: String = mElFields[0]

            mElFields.removeAt(0)

            var eltext = el
            // For example "embedded" becomes "&el=embedded", while "" adds nothing to the URL.
            if (el.isNotBlank()) {
                eltext = "&el=$el"
            }

            val language = Locale.getDefault().language
            // For example, video id "abc", el "embedded" and language "ko" give
            // ...?video_id=abc&el=embedded&ps=default&eurl=&gl=US&hl=ko.
            val ytUrl = String.format(
                "https://www.youtube.com/get_video_info?video_id=%s%s&ps=default&eurl=&gl=US&hl=%s",
                mVideoIdentifier,
                eltext,
                language
            )

            // Each call starts its own HandlerThread, and the finally block quits it after the
            // single request.
            val ytHandlerThread = HandlerThread(
                "YouTubeExtractorThread",
                Process.THREAD_PRIORITY_BACKGROUND
            )
            ytHandlerThread.start()

            val ytThreadHandler = Handler(ytHandlerThread.looper)
            // Callbacks are posted to the main looper so listeners can touch views.
            val callbackHandler = Handler(Looper.getMainLooper())

            ytThreadHandler.post {
                var urlConn: HttpsURLConnection? = null

                try {
                    urlConn = URL(ytUrl).openConnection() as HttpsURLConnection
                    urlConn.setRequestProperty("Accept-Language", language)

                    val reader = BufferedReader(
                        InputStreamReader(
                            urlConn.inputStream
                        )
                    )

                    val stringBuilder = StringBuilder()
                    var line = reader.readLine()
                    // Reading stops at end of stream, at the first blank line or on cancellation,
                    // and the lines are joined without separators.
                    while (!line.isNullOrBlank() && !mCancelled) {
                        stringBuilder.append(line)
                        line = reader.readLine()
                    }

                    reader.close()
                    val videoInfo: String = stringBuilder.toString()

                    if (!mCancelled) {
                        val result = getYouTubeResult(videoInfo)
                        // Cancellation is checked again on the main thread because it may be set
                        // after the worker's check.
                        callbackHandler.post {
                            //However, if requests have been canceled, don't send any callback.
                            if (!mCancelled && listener != null) {
                                listener.onSuccess(result)
                            }
                        }
                    }
                } catch (e: Exception) {
                    //If there's any exception, send it to the main thread via the callbackhandler,
                    //but, as with successful operations, do not send any callback if requests have been canceled.
                    callbackHandler.post {
                        if (!mCancelled && listener != null) {
                            listener.onFailure(Error(e))
                        }
                    }
                } finally {
                    // Runs whether the request succeeded or failed, so the connection and thread
                    // are always cleaned up.
                    urlConn?.disconnect()
                    ytHandlerThread.quit()
                }
            }
        }

        /**
         * Cancels the extraction in progress.
         */
        fun cancelExtracting() {
            mCancelled = true
        }

        @Throws(UnsupportedEncodingException::class)
        private fun getQueryMap(qs: String, charSet: String): HashMap<String, String> {
            // Splits on "&" and then "="; entries that do not have exactly two parts are skipped,
            // so "a=1&b&c=x=y" yields only a=1, and a later duplicate key overwrites an earlier
            // one.
            val entries = qs.split("&".toRegex()).dropLastWhile { it.isEmpty() }
            val map = HashMap<String, String>()

            for (entry in entries) {
                val pair: List<String> = entry.split("=".toRegex()).dropLastWhile { it.isEmpty() }
                if (pair.size != 2) continue
                val key: String = pair[0]
                // URLDecoder already turns '+' into a space, so the replace below only affects a
                // plus that came from %2B, for example "a%2Bb" becomes "a b".
                var value: String = URLDecoder.decode(pair[1], charSet)

                value = value.replace('+', ' ')
                map[key] = value
            }

            return map
        }

        /**
         * Each field is null when the info had no matching entry.
         */
        class YouTubeExtractorResult(
            val videoUri: Uri?,
            val mediumThumbUri: Uri?,
            val highThumbUri: Uri?,
            val defaultThumbUri: Uri?,
            val standardThumbUri: Uri?
        )

        @Throws(UnsupportedEncodingException::class, YouTubeExtractorException::class)
        private fun getYouTubeResult(streamQuery: String): YouTubeExtractorResult {
            /**
             * The whole response body is one query string; a missing stream map throws with the
             * status, reason and error code, and the worker's catch turns that into onFailure.
             */
            val streamMap: HashMap<String, String> = getQueryMap(streamQuery, "UTF-8")

            val streamQueries = streamMap["url_encoded_fmt_stream_map"]
                ?: throw YouTubeExtractorException(
                    "Status: " + streamMap["status"] + "\n" +
                            "Reason: " + streamMap["reason"] + "\n" +
                            "Error code: " + streamMap["errorcode"]
                )

            val streamQueryArray =
                streamQueries.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toMutableList()

            val adaptiveQueries = streamMap["adaptive_fmts"]!!
            streamQueryArray.addAll(adaptiveQueries.split(",".toRegex()).dropLastWhile { it.isEmpty() })

            /**
             * Keyed by itag; a later stream with the same itag replaces an earlier one.
             */
            val videoUrlMap = SparseArray<String>()

            /**
             * A stream is kept only if it has a type, a url, a MIME type the platform knows, a
             * signature and an itag.
             */
            for (streamQueryItem in streamQueryArray) {
                val videoStream = getQueryMap(streamQueryItem, "UTF-8")
                val type: String = videoStream["type"] ?: continue
                // For example, the type "video/mp4; codecs=..." gives the MIME type "video/mp4".
                val mime: String = type.split(";".toRegex()).dropLastWhile { it.isEmpty() }[0]
                var url: String = videoStream["url"] ?: continue
                if (!MimeTypeMap.getSingleton().hasMimeType(mime)) continue

                val sig = videoStream["sig"]
                // A separate sig value is appended so that the check below finds a signature
                // parameter in the URL.
                if (null != sig) url += "&signature=$sig"
                val redirectUrlMap = getQueryMap(url, "UTF-8")
                if (!redirectUrlMap.containsKey("signature")) continue
                val code = videoStream["itag"] ?: continue
                // A non-numeric itag makes toInt throw, which ends extraction through the worker's
                // catch.
                videoUrlMap.put(code.toInt(), url)
            }

            var videoUri: Uri? = null
            /**
             * Walks the preference order and stops at the first quality that has a URL.
             */
            for (quality in preferredVideoQualities) {
                val url = videoUrlMap.get(quality)
                if (null != url) {
                    videoUri = Uri.parse(url)
                    break
                }
            }

            /**
             * Thumbnail URLs are copied as-is when present.
             */
            val mediumThumbUri: Uri? =
                if (streamMap.containsKey("iurlmq")) Uri.parse(streamMap["iurlmq"]) else null
            val highThumbUri: Uri? =
                if (streamMap.containsKey("iurlhq")) Uri.parse(streamMap["iurlhq"]) else null
            val defaultThumbUri: Uri? =
                if (streamMap.containsKey("iurl")) Uri.parse(streamMap["iurl"]) else null
            val standardThumbUri: Uri? =
                if (streamMap.containsKey("iurlsd")) Uri.parse(streamMap["iurlsd"]) else null

            return YouTubeExtractorResult(
                videoUri,
                mediumThumbUri,
                highThumbUri,
                defaultThumbUri,
                standardThumbUri
            )
        }

        interface YouTubeExtractorListener {
            fun onSuccess(result: YouTubeExtractorResult)
            fun onFailure(error: Error)
        }

        inner class YouTubeExtractorException(detailMessage: String) :
            Exception(detailMessage)
    }

    /**
     * Full-screen translucent overlay shown while the YouTube player is paused. It times when the
     * close button appears and disappears, and a tap near the screen center dismisses it, which
     * resumes playback through the dismiss listener.
     */
    inner class YouTubeControlDialog(context: Context) :
        Dialog(context, android.R.style.Theme_Translucent_NoTitleBar) {

        internal var ivCloseButton: ImageView? = null

        /**
         * Both timers are cancelled in dismiss, and the hide timer also in hideCloseButton, so no
         * posted task outlives the dialog.
         */
        internal var showCloseButtonTimer: Timer? = null
        internal var hideCloseButtonTimer: Timer? = null

        init {
            // Not cancelable, so the back key cannot dismiss the overlay.
            setCancelable(false)

            val dialogWindow = window?.decorView
            if (null != dialogWindow) Util.setOnSystemUiVisibilityChangeListener(dialogWindow)
            setContentView(
                    Resource.getLayoutId(
                            context,
                            "promotion_video_control_dialog"
                    )
            )
        }

        /**
         * Cancelling first keeps a pending show or hide task from running after the dialog is
         * gone.
         */
        override fun dismiss() {
            showCloseButtonTimer?.let {
                it.cancel(); it.purge(); showCloseButtonTimer = null
            }

            hideCloseButtonTimer?.let {
                it.cancel(); it.purge(); hideCloseButtonTimer = null
            }

            super.dismiss()
        }

        override fun show() {
            super.show()
            // The task runs on the Timer thread and posts to the main looper before touching
            // views; it then zeroes the show delay so later pauses and taps show the button at
            // once.
            val timerTask = object : TimerTask() {
                override fun run() {
                    val handler = Handler(mainLooper)
                    handler.post {
                        showCloseButton()
                        mDelayToShowCloseButton = 0
                    }
                }
            }

            // startAt defaults to the current time, giving diff 0. With a 3000 ms delay and a
            // startAt 1000 ms ago, the button appears after 2000 ms; once 3000 ms or more have
            // passed, the delay stays 0.
            val startAt = java.lang.Long.valueOf(Property.INSTANCE.getValue(PromotionKeys.VIDEO_PROMOTION_START_AT, System.currentTimeMillis().toString()))
            val now = System.currentTimeMillis()
            val diff = now - startAt
            showCloseButtonTimer = Timer()
            showCloseButtonTimer?.let {
                var delay = 0L
                if (0 < mDelayToShowCloseButton) {
                    if (mDelayToShowCloseButton >= diff) delay = mDelayToShowCloseButton - diff
                } else {
                    delay = mDelayToShowCloseButton
                }
                it.schedule(timerTask, delay)
            }
        }

        /**
         * Binds the image view only once, then makes it visible and starts the hide timer if none
         * is pending.
         */
        fun showCloseButton() {
            if (null == ivCloseButton) {
                val resource = context.resources
                val bm = BitmapFactory.decodeResource(
                    resource,
                    Resource.getDrawableId(
                        context,
                        "hive_promotion_btn_native_x"
                    )
                )
                // Scaling to the bitmap's own width and height keeps its size.
                val bmResized = Bitmap.createScaledBitmap(bm, bm.width, bm.height, true)

                ivCloseButton = findViewById<ImageView>(
                    Resource.getViewId(
                        context,
                        "iv_close_button"
                    )
                ).apply {
                    setImageBitmap(bmResized)
                    // Tapping the button cancels playback for the whole activity.
                    setTouchEffect(Color.argb(117, 255, 255, 255)) {
                        this@PromotionVideoActivity.onCancelVideo()
                    }
                }
            }

            ivCloseButton?.also { it.visibility = View.VISIBLE }

            // 음수이면 닫기 버튼을 자동으로 숨기지 않습니다.
            if (null == hideCloseButtonTimer && mDelayToHideCloseButton >= 0) {
                val timerTask = object : TimerTask() {
                    override fun run() {
                        val handler = Handler(mainLooper)
                        handler.post {
                            hideCloseButton()
                        }
                    }
                }
                hideCloseButtonTimer = Timer()
                hideCloseButtonTimer?.schedule(timerTask, mDelayToHideCloseButton)
            }
        }

        /**
         * Clearing the timer lets the next showCloseButton schedule a new hide.
         */
        fun hideCloseButton() {
            ivCloseButton?.let { it.visibility = View.GONE }
            hideCloseButtonTimer?.let {
                it.cancel()
                it.purge()
                hideCloseButtonTimer = null
            }
        }

        /**
         * Every touch is consumed. On release, the close button is shown right away once its delay
         * has reached 0, and a release near the screen center dismisses the dialog to resume
         * playback.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_UP) {
                LoggerImpl.d(TAG, "Video Area Touched")
                if (mDelayToShowCloseButton <= 0) showCloseButton()

                if (isTouchCenter(30, event)) {
                    dismiss()
                }
            }

            return true
        }

        /**
         * Tests whether the touch falls in a square reaching dpSize dp from the screen center on
         * each side. For example, density 3 gives 90 px, so on a 1080x1920 screen the square spans
         * x 450 to 630 and y 870 to 1050.
         */
        private fun isTouchCenter(dpSize: Int, event: MotionEvent): Boolean {
            val dm = DisplayMetrics()
            if (Build.VERSION.SDK_INT >= 17) {
                windowManager.defaultDisplay.getRealMetrics(dm)
            }

            val pxSize = (dpSize * dm.density).toInt()

            val center = Point(dm.widthPixels / 2, dm.heightPixels / 2)

            val rect = Rect()
            rect.set(center.x - pxSize, center.y - pxSize, center.x + pxSize, center.y + pxSize)

            return rect.contains(event.x.toInt(), event.y.toInt())
        }
    }

    /**
     * Values sent in the "result" extra; the activity always sets RESULT_OK, and the outcome is
     * carried only by this extra.
     */
    companion object {
        /**
         * 유료 광고 실행 완료 혹은 할당 시간 만료를 나타냅니다.
         *
         */
        val VIDEO_PLAY_FINISHED = 0
        /**
         * 유료 광고 취소를 나타냅니다.
         *
         */
        val VIDEO_PLAY_CANCELED = 1
        /**
         * 광고 재생이 불가능한 상태 혹은 오류를 나타냅니다.
         *
         */
        val UNABLE_TO_PLAY = 2
        /**
         * 지정되지 않은 상태를 나타냅니다.
         *
         */
        val UNDEFINED_RESULT = -1

        private val TAG = "PromotionVideoActivity"
    }
}
