/*
 * Small UI math helpers: a progress animator, ARGB color interpolation, dp-to-pixel conversion,
 * screen width lookup and uniform view scaling.
 */
package com.zenmelia.footybuzz.Utils

import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Point
import android.util.TypedValue
import android.view.View
import android.view.WindowManager

/**
 * Reports progress from 0 to 1, or from 1 to 0 when forward is false, to updateListener on each
 * frame; the animator is returned unstarted.
 */
fun getValueAnimator(
    forward: Boolean = true,
    duration: Long,
    interpolator: TimeInterpolator,
    updateListener: (progress: Float) -> Unit
): ValueAnimator {
    return (if (forward) ValueAnimator.ofFloat(0f, 1f) else ValueAnimator.ofFloat(1f, 0f)).apply {
        addUpdateListener { updateListener.invoke(it.animatedValue as Float) }
        this.duration = duration
        this.interpolator = interpolator

    }
}

/**
 * Linear per-channel mix where ratio 0 gives color1 and 1 gives color2; at 0.5, black and white
 * give red 127.5, truncated to 127.
 */
fun blendColors(color1: Int, color2: Int, ratio: Float): Int {
    val inverseRatio = 1f - ratio
    val a = Color.alpha(color1) * inverseRatio + Color.alpha(color2) * ratio
    val r = Color.red(color1) * inverseRatio + Color.red(color2) * ratio
    val g = Color.green(color1) * inverseRatio + Color.green(color2) * ratio
    val b = Color.blue(color1) * inverseRatio + Color.blue(color2) * ratio
    return Color.argb(a.toInt(), r.toInt(), g.toInt(), b.toInt())
}

/**
 * Uses the system display metrics rather than a context's, and truncates the result: 3 dp at
 * density 2.625 is 7.875, returned as 7.
 */
fun Int.getDp(): Int {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), Resources.getSystem().displayMetrics
    ).toInt()

}

fun Float.getDp(): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, this, Resources.getSystem().displayMetrics
    )

}

/**
 * Width in pixels of the default display as reported by Display.getSize.
 */
fun Context.getScreenWidth():Int{
    val size = Point()
    (getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        .defaultDisplay
        .getSize(size)
    return size.x
}

fun View.getScreenWidth():Int{
    val size = Point()
    (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        .defaultDisplay
        .getSize(size)
    return size.x
}

fun View.setScale(scale:Float) {
    scaleX = scale
    scaleY = scale
}
