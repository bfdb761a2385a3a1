/*
 * Touch and seek helpers for Activities. Two functions attach touch listeners that send every
 * event to gesture detectors, one drives the on-screen seek indicator, and one copies header text
 * into an HTTP data source factory. handleSeekFunction keeps its state in the visibility and text
 * of the views it receives. It relies on the shared Handler to cancel a pending fade when taps
 * arrive in quick succession.
 */
package com.zenmelia.footybuzz.Utils

import android.app.Activity
import android.os.Handler
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.zenmelia.footybuzz.Player.ScrollGestureDetector
import com.zenmelia.footybuzz.R

/**
 * Returning true consumes every touch, so the view's own click or long-press handling gets no
 * events and only the gesture detector reacts.
 */
fun Activity.onDoubleTapListener(view: View, listener: DoubleTapListener){
    view.setOnTouchListener(object : View.OnTouchListener {
        private val gestureDetector = GestureDetector(view.context, DoubleTapGestureListener(listener,view))

        override fun onTouch(v: View?, event: MotionEvent): Boolean {
            gestureDetector.onTouchEvent(event)
            return true
        }
    })

}

/**
 * Each event goes to the double-tap detector first and then to the scroll detector, so both see
 * the full stream; returning true consumes it.
 */
fun Activity.playerDoubleTapListener(handler: Handler,playerView: View,fSeekControls: View, fSeekTxtView: TextView,bSeekControls: View, bSeekTxtView: TextView, seekListener: SeekListener, scrollDetector: ScrollGestureDetector){
    playerView.setOnTouchListener(object : View.OnTouchListener {
        private val gestureDetector = GestureDetector(playerView.context, PlayerDoubleTapGestureListener(this@playerDoubleTapListener,handler,fSeekControls, fSeekTxtView,seekListener,bSeekControls, bSeekTxtView))

        override fun onTouch(v: View?, event: MotionEvent): Boolean {
            gestureDetector.onTouchEvent(event)
            scrollDetector.onTouchEvent(event)
            return true
        }
    })

}

/**
 * The first tap shows the indicator, slides it, waits 1000 ms after the slide ends, fades out and
 * seeks by 15 in the direction of the text's sign. A further tap while the indicator is still
 * visible cancels the pending fade and adds another 15.
 */
fun Activity.handleSeekFunction(handler: Handler, seekControls: View, seekTxtView: TextView, seekListener: SeekListener){
    val fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out)
    val slideAnim: Animation

    // Direction comes from the sign of the number already in seekTxtView, so the caller must have
    // set the text to a signed integer such as -15 or +15.
    if(seekTxtView.text.toString().toInt() < 0){
        slideAnim = AnimationUtils.loadAnimation(this, R.anim.slide_left)
    }
    else{
        slideAnim = AnimationUtils.loadAnimation(this, R.anim.slide_right)
    }

    if(seekControls.visibility == View.INVISIBLE){
        seekControls.visibility = View.VISIBLE
        seekTxtView.startAnimation(slideAnim)

        slideAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {
                handler.postDelayed({
                    Log.d("FadeAnim","Runnable Executed")
                    fadeOutAnim.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation?) {

                        }

                        override fun onAnimationEnd(animation: Animation?) {
                            seekControls.visibility = View.INVISIBLE
                            seekListener.onSeek(if (seekTxtView.text.toString().toInt() < 0) -15 else 15)
                        }

                        override fun onAnimationRepeat(animation: Animation?) {

                        }
                    })
                    seekControls.startAnimation(fadeOutAnim)
                }, 1000)
            }

            override fun onAnimationRepeat(animation: Animation?) {

            }
        })
    }
    else{
        // This clears every pending callback on this handler, not just the fade runnable, which
        // restarts the countdown from this tap.
        handler.removeCallbacksAndMessages(null)
        Log.d("FadeAnim","Cancelled")
        // Grows the magnitude while keeping the sign: +15 becomes +30 and -30 becomes -45;
        // positive values are shown with an explicit plus.
        var seekInt = seekTxtView.text.toString().toInt()
        if(seekInt < 0){
            seekInt -=15
        }
        else{
            seekInt +=15
        }
        seekTxtView.text = if (seekInt > 0) "+$seekInt" else seekInt.toString()

        seekTxtView.startAnimation(slideAnim)
        // Repeat taps use a shorter 700 ms delay; after the fade, the accumulated total goes out
        // in a single onSeek call and the text resets to -15 or +15 so the next sequence starts
        // fresh.
        handler.postDelayed({
            Log.d("FadeAnim","Runnable Executed 1")
            fadeOutAnim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {

                }

                override fun onAnimationEnd(animation: Animation?) {
                    seekControls.visibility = View.INVISIBLE

                    seekListener.onSeek(seekInt)
                    if (seekInt < 0) {
                        seekTxtView.text = "-15"
                    }
                    else {
                        seekTxtView.text = "+15"
                    }
                }

                override fun onAnimationRepeat(animation: Animation?) {

                }
            })
            seekControls.startAnimation(fadeOutAnim)

        }, 700)

    }
}

/**
 * Changes the factory's default request properties in place and returns the same instance. For
 * example, "Referer: a;Origin: b" sets two properties, while an entry without exactly one ": "
 * separator, such as "X:1" or "A: b: c", is skipped.
 */
fun Activity.makeDataSourceFactoryFromHeaders(headers: String, httpDataSourceFactory: DefaultHttpDataSourceFactory): DefaultHttpDataSourceFactory {
    val defaultRequestProperties = httpDataSourceFactory.defaultRequestProperties

    // Headers come as "Name: value" pairs separated by ';'
    val header = headers.replace("\n", "").replace("\r", "")
    val array = header.split(";")

    for(item in array){
        val itemArray = item.split(": ")
        if(itemArray.size == 2){
            defaultRequestProperties.set(itemArray[0],itemArray[1])
        }
    }

    return httpDataSourceFactory
}
