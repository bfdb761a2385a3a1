package com.zenmelia.footybuzz.Utils

import android.app.Activity
import android.os.Handler
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

/**
 * A double tap on the right half of the screen seeks forward, on the left half backward; a
 * confirmed single tap goes to the listener.
 */
class PlayerDoubleTapGestureListener(
    private val activity: Activity,
    private val handler: Handler,
    private val fSeekControls: View,
    private val fSeekTxtView: TextView,
    private val seekListener: SeekListener,
    private val bSeekControls: View,
    private val bSeekTxtView: TextView
) : GestureDetector.SimpleOnGestureListener() {

    override fun onDoubleTap(e: MotionEvent): Boolean {
        if (e.x > activity.getScreenWidth() / 2) {
            activity.handleSeekFunction(handler, fSeekControls, fSeekTxtView, seekListener)
        } else {
            activity.handleSeekFunction(handler, bSeekControls, bSeekTxtView, seekListener)
        }
        return true
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        seekListener.onSingleTap()
        return true
    }
}
