/*
 * Wraps one SimpleExoPlayer bound to a PlayerView, creating it lazily and releasing it from the
 * host's lifecycle callbacks. Media sources come from an ExoPlayerMediaSourceBuilder made once in
 * init, which holds the current URI. Each newly built player prepares whatever source the builder
 * yields at that moment, so a URI must be set through play() or play(path) before onStart or
 * onResume creates a player. addListener must also come first, because creation attaches the
 * stored listener with a non-null assertion. onStop drops the player, and the next onStart or
 * onResume builds a fresh one.
 */
package com.zenmelia.footybuzz.Player

import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Log
import com.google.android.exoplayer2.util.Util

/**
 * When httpDataSourceFactory is null, init builds an HTTP data source factory whose user agent is
 * derived from the package name.
 */
class ExoPlayerManager(
    private val playerView: PlayerView, private val path: Uri,
    private val context: AppCompatActivity, private val httpDataSourceFactory: DefaultHttpDataSourceFactory?) {

    /**
     * Null until first creation and again after onStop; stopPreview and seekToOffset assert it is
     * non-null, while the other methods skip or create it.
     */
    private var player: SimpleExoPlayer? = null
    private val mediaSourceBuilder: ExoPlayerMediaSourceBuilder
    private var eventListener: Player.EventListener? = null

    /**
     * Only one listener is kept, and it is attached only when a player is built, so a later call
     * does not reach an existing player.
     */
    fun addListener(eventListener: Player.EventListener) {
        this.eventListener = eventListener
    }


    val playbackState: Int? get() = player?.playbackState
    /**
     * An existing player is reused and re-prepared with a source for the new URI instead of being
     * rebuilt.
     */
    fun play(path: Uri) {
        mediaSourceBuilder.setUri(path)
        if (player == null) {
            player = createFullPlayer()
        }
        player?.prepare(mediaSourceBuilder.onlineMediaSource)
    }

    /**
     * Only stores the constructor URI in the builder; playback begins once onStart or onResume
     * creates a player.
     */
    fun play(){
        mediaSourceBuilder.setUri(path)
    }

    /**
     * Goes through createPlayers, which also rebinds the view, and needs a URI already set in the
     * builder.
     */
    fun onStart() {
        if (player == null) {
            createPlayers()
        }
        Log.d("ExoDebug", "onStart()")
    }

    /**
     * Resuming a live player only sets playWhenReady; after onStop has released it, a new player
     * is built and starts playing.
     */
    fun onResume() {
        if (player != null) {
            player?.playWhenReady = true
        } else {
            player = createFullPlayer()
        }
        Log.d("ExoDebug", "onResume()")
    }


    fun onPause() {
        player?.playWhenReady = false
        Log.d("ExoDebug", "onPause()")
    }


    /**
     * The player is discarded rather than paused, so this class keeps no playback position across
     * stop and start.
     */
    fun onStop() {
        releasePlayers()
        Log.d("ExoDebug", "onStop()")
    }

    /**
     * Seeks within the current window and resumes playback; throws if no player exists.
     */
    fun stopPreview(position: Long) {
        player!!.seekTo(position)
        player!!.playWhenReady = true
    }



    /*
     * Releases the ExoPlayer instance
     */

    private fun releasePlayers() {
        if (player != null) {
            player?.release()
            player = null
        }
    }



    /*
     * Releases any existing player and creates a new one bound to the view.
     */

    private fun createPlayers() {
        if (player != null) {
            player?.release()
        }
        player = createFullPlayer()
        playerView.player = player
    }

    /**
     * Build an ExoPlayer to handle the MediaSource
     */

    private fun createFullPlayer(): SimpleExoPlayer {
        // Init player
        val trackSelectionFactory: ExoTrackSelection.Factory = AdaptiveTrackSelection.Factory()
        val trackSelector: TrackSelector = DefaultTrackSelector(context, trackSelectionFactory)
        // Playback starts after 1.5 s is buffered, or 2 s after a rebuffer, and buffering aims for
        // 2 to 120 s. A -1 byte target leaves the size to the default calculation, and time
        // thresholds take priority over size.
        val loadControl = DefaultLoadControl.Builder()
            .setAllocator(DefaultAllocator(true, 16))
            .setBufferDurationsMs(2000, 120000, 1500,2000)
            .setTargetBufferBytes(-1)
            .setPrioritizeTimeOverSizeThresholds(true)
            .createDefaultLoadControl()
        val fullPlayer: SimpleExoPlayer = SimpleExoPlayer.Builder(context)
            .setLoadControl(loadControl)
            .setTrackSelector(trackSelector)
            .setBandwidthMeter(DefaultBandwidthMeter.Builder(context).build())
            .build()
        // Binding here means players created by play(path) and onResume also render in the view.
        playerView.player = fullPlayer
        fullPlayer.prepare(mediaSourceBuilder.onlineMediaSource)
        fullPlayer.playWhenReady = true
        // Throws NullPointerException if addListener was not called beforehand.
        fullPlayer.addListener(eventListener!!)
        return fullPlayer
    }

    // Sets the playback speed
    fun setPlaybackSpeed(playbackSpeed: Float) {
        // For example, 2.0f plays at double rate; no pitch is passed.
        val playbackParameters = PlaybackParameters(playbackSpeed)
        player?.let {
            it.setPlaybackParameters(playbackParameters)
        }
    }

    // Returns the current playback position
    fun getCurrentLocation(): Long {
        // Reports 0 when no player exists.
        return player?.currentPosition ?: 0L
    }

    // Seeks the player by the given offset
    fun seekToOffset(offsetMs: Long) {
        val currentPosition = player!!.currentPosition
        // Example: at 5000 ms with an offset of -8000 the sum is -3000, clamped to 0. At 90000 ms
        // of a 95000 ms stream with +10000, the sum of 100000 is clamped to 95000.
        var newPosition = currentPosition + offsetMs
        val duration = player!!.duration

        // Clamp to the duration only when it is known
        if (duration != C.TIME_UNSET) {
            newPosition = newPosition.coerceAtMost(duration)
        }

        // The lower bound is applied last, so even an unknown duration cannot yield a negative
        // position.
        newPosition = newPosition.coerceAtLeast(0)

        Log.d("PlayerSeek", "CurrentWindowIndex: ${player!!.currentWindowIndex}, Position: $newPosition, Seekable: ${player!!.isCurrentWindowSeekable}, Timeline: ${player!!.currentTimeline.isEmpty}")

        player?.let {
            // The window index is kept, so only the position within the current item changes.
            it.seekTo(it.currentWindowIndex, newPosition)
        }
    }



    init {
        // The builder is created once; later URI changes go through its setUri.
        mediaSourceBuilder = if (httpDataSourceFactory == null) ExoPlayerMediaSourceBuilder(
            playerView, DefaultHttpDataSourceFactory(Util.getUserAgent(context, context.packageName))
        ) else ExoPlayerMediaSourceBuilder(playerView, httpDataSourceFactory)
    }
}
