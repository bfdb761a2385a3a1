/*
 * Drives PlayerActivity under Robolectric against TestServer, which serves a one-segment HLS
 * playlist that setUp registers before each test. Each test starts the activity through start(),
 * which builds an intent carrying the playlist address and a header string. It then steps the
 * paused main looper with idle or waitFor so that loading, timers and animations run. Touch
 * helpers build raw MotionEvents to drive gesture handling. Other tests click the controller's
 * views, call the activity's player manager directly, or build the header data source factory and
 * the media source builder on their own.
 */
package com.zenmelia.footybuzz

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.zenmelia.footybuzz.Player.ExoPlayerMediaSourceBuilder
import com.zenmelia.footybuzz.Player.PlayerActivity
import com.zenmelia.footybuzz.Utils.makeDataSourceFactoryFromHeaders

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {

    /**
     * An HLS media playlist with one 10-second segment and an end tag, so the player sees a
     * finished stream and reports a duration of 10000 ms; the segment itself is never answered.
     */
    private val playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:10.0,\nsegment0.ts\n#EXT-X-ENDLIST\n"

    @Before
    fun setUp() {
        // Clears answers, recorded requests and config flags left by the previous test before the
        // playlist is registered again.
        TestServer.reset()
        TestServer.answer("files/stream.m3u8", playlist)
    }

    /**
     * The header string holds semicolon-separated "Name: value" pairs, passed in the stream_extras
     * extra; setup() runs the activity through create, start and resume.
     */
    private fun start(headers: String = "Referer: http://example.org/watch;X-Key: 11"): ActivityController<PlayerActivity> {
        val intent = Intent().setData(Uri.parse(TestServer.url + "files/stream.m3u8"))
            .putExtra("stream_extras", headers)
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
    }

    /**
     * The !! makes a test fail at once if no player is attached to the view.
     */
    private fun PlayerActivity.player() = findViewById<PlayerView>(R.id.player_view).player!!

    /**
     * Advances the paused main looper's clock by the given time and runs every task that falls
     * due, which is how timers and animations in the activity get to fire.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Every event of one gesture shares the down time, while the event time is the current clock;
     * the event is recycled once dispatch returns.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float, down: Long) {
        val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    /**
     * Down and up are sent back to back with no looper step between them, so the press lasts no
     * time at all and counts as a tap at height 100.
     */
    private fun tap(view: View, x: Float) {
        val down = SystemClock.uptimeMillis()
        touch(view, MotionEvent.ACTION_DOWN, x, 100f, down)
        touch(view, MotionEvent.ACTION_UP, x, 100f, down)
    }

    @Test
    fun theStreamLoadsWithItsHeadersAndTheControlsWork() {
        val activity = start().get()
        // The player loads on its own threads, so the test polls until the server has recorded the
        // playlist request.
        waitFor { TestServer.request("files/stream.m3u8") != null }
        val headers = TestServer.request("files/stream.m3u8")!!.headers
        assertEquals("http://example.org/watch", headers["Referer"])
        // The JDK server normalises header names to an upper-case first letter with the rest
        // lower-case, so a sent X-Key arrives as X-key; the elvis accepts either spelling.
        assertEquals("11", headers["X-key"] ?: headers["X-Key"])
        assertTrue(headers["User-agent"]!!.startsWith("Mozilla/5.0 (Windows NT 10.0"))
        // A duration of 10000 ms means the playlist has been parsed, so seeking can be checked
        // against a known length.
        waitFor { activity.player().duration == 10000L }

        activity.findViewById<View>(R.id.exo_pause).performClick()
        assertFalse(activity.player().playWhenReady)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.exo_play).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.exo_pause).visibility)
        activity.findViewById<View>(R.id.exo_play).performClick()
        assertTrue(activity.player().playWhenReady)

        val forward = activity.findViewById<View>(R.id.exo_forward)
        forward.performClick()
        forward.performClick()
        // Two clicks add up on the label, so each forward click counts for 15 seconds.
        assertEquals("+30", activity.findViewById<TextView>(R.id.seek_forward_txt).text.toString())
        // The overlay hides on a timer; the extra 100 ms idle lets the seek it triggers reach the
        // player.
        waitFor { activity.findViewById<View>(R.id.seek_forward_controls).visibility == View.INVISIBLE }
        idle(100)
        // A 30-second jump on a 10-second stream ends at the duration rather than past it, and the
        // label drops back to its single-step value.
        assertEquals(10000L, activity.player().currentPosition)
        assertEquals("+15", activity.findViewById<TextView>(R.id.seek_forward_txt).text.toString())

        activity.findViewById<View>(R.id.exo_backward).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.seek_backward_controls).visibility)
        waitFor { activity.findViewById<View>(R.id.seek_backward_controls).visibility == View.INVISIBLE }
        idle(100)
        // One backward step from the end, 10000 ms, lands at 0.
        assertEquals(0L, activity.player().currentPosition)

        activity.findViewById<View>(R.id.btn_back).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun doubleTapsSeekByHalfAndASingleTapTogglesTheController() {
        val activity = start().get()
        val view = activity.findViewById<PlayerView>(R.id.player_view)
        // Taps at 80% and 20% of the window width fall in the right and left sides, and the centre
        // tap falls in neither.
        val width = activity.window.decorView.width.toFloat()
        tap(view, width * 0.8f)
        // A 50 ms gap joins two taps into a double tap; the 400 ms idle afterwards keeps that pair
        // apart from the next one.
        idle(50)
        tap(view, width * 0.8f)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.seek_forward_controls).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.seek_backward_controls).visibility)
        idle(400)
        tap(view, width * 0.2f)
        idle(50)
        tap(view, width * 0.2f)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.seek_backward_controls).visibility)
        // Gives the seek overlays time to clear before the single-tap check.
        idle(2000)

        // The controller state is read first and then compared with its opposite, so the check
        // holds whichever state the controller starts in.
        val shown = activity.controllerVisible
        tap(view, width / 2)
        idle(400)
        assertEquals(!shown, activity.controllerVisible)
        assertEquals(!shown, view.isControllerVisible)
    }

    @Test
    fun theLockHidesTheControlsAndTitleUntilUnlocked() {
        val activity = start().get()
        val lock = activity.findViewById<View>(R.id.btn_lock)
        lock.performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.hideable_controls).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ttitle).visibility)
        lock.performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.hideable_controls).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ttitle).visibility)
    }

    @Test
    fun theAspectButtonCyclesItsModesWithTheirNames() {
        val activity = start().get()
        val view = activity.findViewById<PlayerView>(R.id.player_view)
        val label = activity.findViewById<TextView>(R.id.ar_text_view)
        val icon = activity.findViewById<ImageView>(R.id.btn_aspect_ratio_dr)
        // The player starts in fixed-height mode, which the cycle calls "Original"; four clicks
        // pass through every mode and come back to it.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT, view.resizeMode)
        val seen = (1..4).map {
            activity.findViewById<View>(R.id.btn_aspect_ratio).performClick()
            // Each step records the label, the resize mode and the resource the icon's drawable
            // was built from.
            Triple(label.text.toString(), view.resizeMode, shadowOf(icon.drawable).createdFromResId)
        }
        assertEquals(listOf(
            Triple("Fit", AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH, R.drawable.ic_ar_fit),
            Triple("Fill", AspectRatioFrameLayout.RESIZE_MODE_ZOOM, R.drawable.ic_ar_fill),
            Triple("Stretch", AspectRatioFrameLayout.RESIZE_MODE_FILL, R.drawable.ic_ar_streatch),
            Triple("Original", AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT, R.drawable.ic_ar_orignal)), seen)
        assertEquals(View.VISIBLE, label.visibility)
        // The mode label shows after a click and is hidden again once 2100 ms have passed.
        idle(2100)
        assertEquals(View.GONE, label.visibility)
    }

    @Test
    fun aVerticalDragSetsTheBrightnessWithinItsBounds() {
        val activity = start().get()
        val view = activity.findViewById<PlayerView>(R.id.player_view)
        val height = view.height.toFloat()
        val x = view.width / 2f
        // A drag is down, a midway move and a final move with short idles between them, then up;
        // the 400 ms idle lets the gesture finish before brightness is read.
        fun drag(fromY: Float, toY: Float) {
            val down = SystemClock.uptimeMillis()
            touch(view, MotionEvent.ACTION_DOWN, x, fromY, down)
            idle(20)
            touch(view, MotionEvent.ACTION_MOVE, x, (fromY + toY) / 2, down)
            idle(20)
            touch(view, MotionEvent.ACTION_MOVE, x, toY, down)
            touch(view, MotionEvent.ACTION_UP, x, toY, down)
            idle(400)
        }
        // Dragging up half the height gives about 0.51, a further drag of 0.7 of the height raises
        // it to about 0.71, a drag ending above the view stops at 1.0, and a downward drag stops
        // at 0.01 rather than reaching 0.
        drag(height * 0.75f, height * 0.25f)
        assertEquals(0.51f, activity.window.attributes.screenBrightness, 0.01f)
        drag(height * 0.8f, height * 0.1f)
        assertEquals(0.71f, activity.window.attributes.screenBrightness, 0.01f)
        drag(height * 0.8f, height * -0.4f)
        assertEquals(1.0f, activity.window.attributes.screenBrightness, 0.001f)
        drag(height * 0.1f, height * 0.8f)
        assertEquals(0.01f, activity.window.attributes.screenBrightness, 0.001f)
    }

    @Test
    fun theSpinnerShowsWhileBufferingAndTheLifecycleDrivesThePlayer() {
        val controller = start()
        val activity = controller.get()
        val spinner = activity.findViewById<View>(R.id.progress_circular)
        waitFor { activity.player().playbackState == Player.STATE_BUFFERING }
        // The listener is called directly rather than through the player, so only the spinner's
        // response is tested: shown while not playing, hidden while playing.
        activity.onIsPlayingChanged(true)
        assertEquals(View.GONE, spinner.visibility)
        activity.onIsPlayingChanged(false)
        assertEquals(View.VISIBLE, spinner.visibility)

        val player = activity.player()
        // Pausing and resuming the activity turns playWhenReady off and back on for the same
        // player instance.
        controller.pause()
        assertFalse(player.playWhenReady)
        controller.resume()
        assertTrue(player.playWhenReady)
        activity.exoPlayerManager!!.onStop()
        activity.exoPlayerManager!!.onResume()
        // The player is read again after the manager's own stop and resume, and the pause is
        // checked on that instance.
        val again = activity.player()
        controller.pause()
        assertFalse(again.playWhenReady)
        controller.stop().destroy()
        // After destroy the manager reports no playback state and a location of 0.
        assertEquals(null, activity.exoPlayerManager!!.playbackState)
        assertEquals(0L, activity.exoPlayerManager!!.getCurrentLocation())
    }

    @Test
    fun theManagersOtherCallsWorkOnTheLivePlayer() {
        // The second playlist is registered before start, so the later play call finds an answer.
        TestServer.answer("files/other.m3u8", playlist)
        val activity = start().get()
        val manager = activity.exoPlayerManager!!
        waitFor { activity.player().duration == 10000L }
        manager.setPlaybackSpeed(1.5f)
        assertEquals(1.5f, activity.player().playbackParameters.speed)
        // Stopping the preview at 4000 ms leaves the position there, and an offset of -1000 moves
        // it to 3000.
        manager.stopPreview(4000)
        assertEquals(4000L, manager.getCurrentLocation())
        manager.seekToOffset(-1000)
        assertEquals(3000L, manager.getCurrentLocation())
        manager.play(Uri.parse(TestServer.url + "files/other.m3u8"))
        waitFor { TestServer.request("files/other.m3u8") != null }
    }

    @Test
    fun headersAreNameValuePairsSplitOnSemicolons() {
        // Any activity serves as the receiver of the extension, so a bare platform Activity is
        // built without running its lifecycle.
        val factory = Robolectric.buildActivity(android.app.Activity::class.java).get().makeDataSourceFactoryFromHeaders(
            "Referer: http://a/\r\n;X-Key: 1;broken;Too: many: parts", DefaultHttpDataSourceFactory("agent"))
        // Only well-formed pairs survive: the value is trimmed of its trailing CRLF, while
        // "broken" with no colon and "Too: many: parts" with two colons are both dropped.
        assertEquals(mapOf("Referer" to "http://a/", "X-Key" to "1"), factory.defaultRequestProperties.snapshot)
    }

    @Test
    fun eachStreamKindGetsItsOwnSource() {
        val activity = start().get()
        val builder = ExoPlayerMediaSourceBuilder(activity.findViewById(R.id.player_view), DefaultHttpDataSourceFactory("agent"))
        // setUp replaces the builder's address, and onlineMediaSource is read right after it, so
        // each call reflects only the address just given.
        fun sourceOf(address: String): Any {
            builder.setUri(Uri.parse(address))
            return builder.onlineMediaSource
        }
        // The kind follows the address: .m3u8 gives HLS, .mpd gives DASH, an .ism/Manifest path
        // gives SmoothStreaming, and anything else is read as a progressive file.
        assertTrue(sourceOf("http://example.org/live.m3u8") is HlsMediaSource)
        assertTrue(sourceOf("http://example.org/live.mpd") is DashMediaSource)
        assertTrue(sourceOf("http://example.org/live.ism/Manifest") is SsMediaSource)
        assertTrue(sourceOf("http://example.org/match.mp4") is ProgressiveMediaSource)
    }
}
