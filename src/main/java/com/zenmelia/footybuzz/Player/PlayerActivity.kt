/*
 * Full-screen video player screen that builds an HTTP data source, hands it with the intent's URI
 * to ExoPlayerManager, wires the on-screen controls and gestures, and then starts playback. The
 * data source must be final before the manager is constructed, because the manager receives it
 * only at construction. Immersive mode is applied again whenever the controller visibility or
 * window focus changes. Lifecycle callbacks are forwarded to the manager, and vertical scroll
 * gestures change the window brightness.
 */
package com.zenmelia.footybuzz.Player

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Log
import com.zenmelia.footybuzz.R
import com.zenmelia.footybuzz.Utils.SeekListener
import com.zenmelia.footybuzz.Utils.handleSeekFunction
import com.zenmelia.footybuzz.Utils.makeDataSourceFactoryFromHeaders
import com.zenmelia.footybuzz.Utils.playerDoubleTapListener
import kotlinx.android.synthetic.main.activity_player.*

class PlayerActivity :
    AppCompatActivity(),
    Player.EventListener,
    PlayerControlView.VisibilityListener,
    ScrollGestureDetector.VideoGestureListener {

    // Shared with the double-tap and seek-button helpers, which receive it as an argument.
    var handler = Handler()
    var exoPlayerManager: ExoPlayerManager? = null
    var isLocked = false
    var controllerVisible: Boolean = false
    var playing = 0

    // The default factory sends a desktop-browser user agent. onCreate may replace it with a
    // header-aware factory that wraps this one, and that swap has to happen before
    // ExoPlayerManager is built.
    var dataSourceFactory =
        DefaultHttpDataSourceFactory(
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/74.0.3729.169 Safari/537.36"
        )
    // Pending position applied once playback starts in onIsPlayingChanged and then reset. A value
    // of 0 means nothing is pending.
    var currentPlayerPos: Long = 0
    var isHDAvailable = true

    // Brightness Controller
    var mCurBrightness = -1f


    // Aspect Ratio Management
    val mAspectRatioImages = arrayOf(
        R.drawable.ic_ar_orignal,
        R.drawable.ic_ar_fit,
        R.drawable.ic_ar_fill,
        R.drawable.ic_ar_streatch
    )
    // Parallel to mAspectRatioImages and mAspectRatiosTxt. All three are indexed by
    // mDefaultAspectRatio, so they must keep the same length and order.
    val mAspectRatios = arrayOf(
        AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT,
        AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH,
        AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
        AspectRatioFrameLayout.RESIZE_MODE_FILL
    )
    val mAspectRatiosTxt = arrayOf("Original", "Fit", "Fill", "Stretch")
    var mDefaultAspectRatio = 0
    // Kept separate from handler so that removeCallbacksAndMessages(null) cancels only the pending
    // label hide.
    var mArHandler = Handler()

    override fun
            onVisibilityChange(visibility: Int) {
        // Stored so that a single tap knows whether to hide or show the controller.
        controllerVisible = visibility == View.VISIBLE
        hideSystemUI()
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // Block screenshots and screen recording
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )


        setContentView(R.layout.activity_player)

        hideSystemUI()
        if (intent.hasExtra("stream_extras"))
            dataSourceFactory =
                    makeDataSourceFactoryFromHeaders(
                        intent.getStringExtra("stream_extras")!!,
                        dataSourceFactory
                    )
        // intent.data is required here, and the !! throws if the activity was started without a
        // URI.
        exoPlayerManager = ExoPlayerManager(
            player_view, intent.data!!,
            this, dataSourceFactory
        )

        setListeners()
        startPlayback()


    }

    fun setListeners()
    {
        exo_play.setOnClickListener{
            player_view.player?.playWhenReady = true
            exo_play.visibility = View.GONE
            exo_pause.visibility = View.VISIBLE
        }

        exo_pause.setOnClickListener{
            player_view.player?.playWhenReady = false
            exo_play.visibility = View.VISIBLE
            exo_pause.visibility = View.GONE
        }
        playerDoubleTapListener(
            handler,
            player_view,
            seek_forward_controls,
            seek_forward_txt,
            seek_backward_controls,
            seek_backward_txt,
            object : SeekListener {
                // The helper reports seconds, and the manager takes milliseconds. For example, 10
                // becomes 10000.
                override fun onSeek(seekDuration: Int) {
                    // Seek duration is given in seconds
                    exoPlayerManager?.seekToOffset(
                        seekDuration.toLong() * 1000
                    )
                }

                override fun onSingleTap() {
                    if (controllerVisible)
                        player_view.hideController()
                    else
                        player_view.showController()
                }
            },
            ScrollGestureDetector(player_view, this)
        )
        btn_back.setOnClickListener {
            finish()
        }
        exo_backward.setOnClickListener {
            handleSeekFunction(
                handler,
                seek_backward_controls,
                seek_backward_txt,
                object : SeekListener {
                    override fun onSeek(seekDuration: Int) {
                        exoPlayerManager?.seekToOffset(
                            seekDuration.toLong() * 1000
                        )
                    }

                    override fun onSingleTap() {
                    }
                }
            )
        }
        exo_forward.setOnClickListener {
            handleSeekFunction(
                handler,
                seek_forward_controls,
                seek_forward_txt,
                object : SeekListener {
                    override fun onSeek(seekDuration: Int) {
                        exoPlayerManager?.seekToOffset(
                            seekDuration.toLong() * 1000
                        )
                    }

                    override fun onSingleTap() {
                    }
                }
            )
        }
        // Locking hides only hideable_controls and the title. btn_lock itself stays visible so the
        // user can unlock again.
        btn_lock.setOnClickListener {
            isLocked = !isLocked
            if (!isLocked) {
                btn_lock.radius = 0F
                hideable_controls.visibility = View.VISIBLE
                ttitle.visibility = View.VISIBLE

            } else {
                hideable_controls.visibility = View.GONE
                ttitle.visibility = View.GONE
            }
        }
        title_txt.text = intent.getStringExtra("ep_name")



        // The index cycles 0→1→2→3→0. At index 3, the check 3 >= size - 1 holds, so the index
        // wraps back to "Original".
        btn_aspect_ratio.setOnClickListener {
            // Increasing Aspect Ratio Toggle Count
            mDefaultAspectRatio = if (mDefaultAspectRatio >= (mAspectRatios.size - 1)) 0
            else (mDefaultAspectRatio + 1)
            // Showing Aspect Ratio Text
            ar_text_view.visibility = View.VISIBLE
            ar_text_view.text = mAspectRatiosTxt[mDefaultAspectRatio]
            // Hiding That Aspect Ratio text after two seconds.
            mArHandler.removeCallbacksAndMessages(null)
            // Because earlier callbacks were removed just above, repeated clicks restart the
            // two-second window instead of hiding the label early.
            mArHandler.postDelayed({
                ar_text_view.visibility = View.GONE
            }, 2000)
            updateAspectRatio()

        }
        // Applies index 0 at startup so the button icon and the resize mode match before any
        // click.
        updateAspectRatio()

    }


    // The listener is registered before play() so that the first playing and buffering changes
    // reach onIsPlayingChanged.
    fun startPlayback() {
        Log.d("PlayerActivity", "in startPlayback")
        exoPlayerManager?.addListener(this)
        player_view.setControllerVisibilityListener(this)
        exoPlayerManager?.play()
    }




    /* Aspect Ratio functions */
    private fun updateAspectRatio() {
        btn_aspect_ratio_dr.setImageResource(
            mAspectRatioImages[mDefaultAspectRatio]
        )
        player_view.resizeMode = mAspectRatios[mDefaultAspectRatio]
    }


    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        Log.d("FocusDebug", "onFocusChanged($hasFocus)")

        if (hasFocus) {
            hideSystemUI()
        }
    }

    private fun hideSystemUI() {
        val decorView: View = window.decorView
        // SYSTEM_UI_FLAG_IMMERSIVE is not sticky, so the bars stay visible after a swipe until
        // this runs again. That is why it is also called from onVisibilityChange and
        // onWindowFocusChanged.
        val uiOptions: Int = (View.SYSTEM_UI_FLAG_IMMERSIVE
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
        decorView.systemUiVisibility = uiOptions
    }

    // The spinner stops whenever playback runs, and it starts only when playback halts in
    // STATE_BUFFERING. A user pause in the ready state leaves the spinner as it is.
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            progress_circular.stop()
            if (currentPlayerPos > 0) {
                // Any saved position is applied only after the player is actually running, and it
                // is cleared so it is not applied a second time.
                exoPlayerManager?.seekToOffset(currentPlayerPos)
                currentPlayerPos = 0
            }
            Log.d("CPTest", "Running")
        } else if (exoPlayerManager!!.playbackState == Player.STATE_BUFFERING) {
            progress_circular.start()
            Log.d("CPTest", "Buffering")
        }

    }


    override fun onStart() {
        super.onStart()
        exoPlayerManager?.onStart()
    }

    // Both onStop and onPause forward to the manager's onPause. The manager's onStop is called
    // only from onDestroy.
    override fun onStop() {
        super.onStop()
        exoPlayerManager?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        exoPlayerManager?.onStop()
    }

    override fun onPause() {
        super.onPause()
        exoPlayerManager?.onPause()
    }

    override fun onResume() {
        super.onResume()
        exoPlayerManager?.onResume()
    }

    override fun onVerticalScroll(percent: Float) {
        updateBrightness(percent)
    }

    // percent is added to the brightness captured on the first scroll, not to the last value set,
    // so it acts as an offset from the starting level. From 0.5, a percent of 0.3 gives 0.8. A
    // percent of 0.7 gives 1.2, which is clamped to 1.0. A percent of -0.6 gives -0.1, which is
    // clamped to 0.01.
    private fun updateBrightness(percent: Float) {
        if (mCurBrightness == -1f) {
            mCurBrightness = window.attributes.screenBrightness
            // Raise an unset or very low window brightness to the minimum
            if (mCurBrightness <= 0.01f) {
                mCurBrightness = 0.01f
            }
        }
        val lp = window.attributes
        lp.screenBrightness = mCurBrightness + percent
        if (lp.screenBrightness >= 1) {
            lp.screenBrightness = 1.0f
        } else if (lp.screenBrightness <= 0.01f) {
            lp.screenBrightness = 0.01f
        }
        // The copied attributes must be assigned back to the window for the new brightness to take
        // effect.
        window.attributes = lp
    }

}
