/*
 * Adds nothing to AppCompatTextView; its two-argument constructor lets layouts inflate it.
 */
package com.zenmelia.footybuzz.Widgets

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

class GoogleRegularTextView(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs)
