package com.zenmelia.footybuzz.Player

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/**
 * Turns a vertical drag on the view into the fraction of its height moved since the drag began,
 * positive upward.
 */
class ScrollGestureDetector(private val view: View, private val listener: VideoGestureListener) :
    GestureDetector.SimpleOnGestureListener() {

    interface VideoGestureListener {
        fun onVerticalScroll(percent: Float)
    }

    private val detector = GestureDetector(view.context, this)

    fun onTouchEvent(event: MotionEvent): Boolean {
        return detector.onTouchEvent(event)
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        if (e1 == null || view.height == 0 || Math.abs(e2.y - e1.y) <= Math.abs(e2.x - e1.x)) {
            return false
        }
        listener.onVerticalScroll((e1.y - e2.y) / view.height)
        return true
    }
}
