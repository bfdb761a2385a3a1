/*
 * Forwards a GestureDetector double tap to the listener, together with the view it was built for,
 * and consumes the event.
 */
package com.zenmelia.footybuzz.Utils

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

class DoubleTapGestureListener(private val listener: DoubleTapListener, private val view: View) :
    GestureDetector.SimpleOnGestureListener() {

    override fun onDoubleTap(e: MotionEvent): Boolean {
        listener.onDoubleTap(view)
        return true
    }
}
