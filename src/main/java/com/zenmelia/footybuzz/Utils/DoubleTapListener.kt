/*
 * Callback that receives the view on which a double tap happened.
 */
package com.zenmelia.footybuzz.Utils

import android.view.View

interface DoubleTapListener {
    fun onDoubleTap(view: View)
}
