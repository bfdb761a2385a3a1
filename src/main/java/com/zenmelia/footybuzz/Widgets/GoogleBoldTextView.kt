/*
 * A text view that keeps the typeface it inherits but forces the bold style onto it once, at
 * construction.
 */
package com.zenmelia.footybuzz.Widgets

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

class GoogleBoldTextView(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    init {
        setTypeface(typeface, Typeface.BOLD)
    }
}
