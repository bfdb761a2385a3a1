package com.zenmelia.footybuzz.Widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * A spinner that start() shows and stop() hides.
 */
class ProgressCircular(context: Context, attrs: AttributeSet? = null) : ProgressBar(context, attrs) {

    fun start() {
        visibility = VISIBLE
    }

    fun stop() {
        visibility = GONE
    }
}
