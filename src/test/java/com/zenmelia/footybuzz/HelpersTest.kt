/*
 * Checks the helper extensions under Robolectric on a 400dp-wide xhdpi screen, where one dp is two
 * pixels, so the sizes below follow from that density.
 */
package com.zenmelia.footybuzz

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator

import com.zenmelia.footybuzz.Utils.DoubleTapListener
import com.zenmelia.footybuzz.Utils.blendColors
import com.zenmelia.footybuzz.Utils.getDp
import com.zenmelia.footybuzz.Utils.getScreenWidth
import com.zenmelia.footybuzz.Utils.getValueAnimator
import com.zenmelia.footybuzz.Utils.onDoubleTapListener
import com.zenmelia.footybuzz.Utils.setScale

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h600dp-xhdpi")
class HelpersTest {

    @Test
    fun aDoubleTapReachesTheListenerWithItsView() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = View(activity)
        val tapped = ArrayList<View>()
        activity.onDoubleTapListener(view, object : DoubleTapListener {
            override fun onDoubleTap(view: View) {
                tapped.add(view)
            }
        })
        // Two down-up pairs at one point, 50 ms apart on the main looper's clock, fall inside
        // GestureDetector's double-tap window.
        repeat(2) {
            val down = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 5f, 5f, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        // Exactly one callback, carrying the view the listener was attached to.
        assertEquals(listOf(view), tapped)
    }

    @Test
    fun extensionsDoWhatTheirNamesSay() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val values = ArrayList<Float>()
        // With false the animator runs from 1 down to 0; idling 200 ms, twice the 100 passed, lets
        // it reach its end.
        getValueAnimator(false, 100, LinearInterpolator()) { values.add(it) }.start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(1f, values.first(), 0.01f)
        assertEquals(0f, values.last(), 0.01f)

        // A ratio of 0.25 gives the second colour a quarter of the weight: red is 255 × 0.75 =
        // 191.25 and blue is 255 × 0.25 = 63.75, both truncated.
        assertEquals(Color.argb(255, 191, 0, 63), blendColors(Color.RED, Color.BLUE, 0.25f))
        // At xhdpi, 10 dp is 20 px and 1.5 dp is 3 px.
        assertEquals(20, 10.getDp())
        assertEquals(3f, 1.5f.getDp(), 0.001f)
        // 400 dp at density 2 gives 800 px, whether asked from an Activity or from a View.
        assertEquals(800, activity.getScreenWidth())
        val view = View(activity)
        assertEquals(800, view.getScreenWidth())
        // setScale sets both axes to the same value.
        view.setScale(0.5f)
        assertEquals(0.5f, view.scaleX)
        assertEquals(0.5f, view.scaleY)
    }
}
