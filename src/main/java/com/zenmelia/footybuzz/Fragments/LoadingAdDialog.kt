/*
 * A dialog fragment that only inflates the dialog_loading_ad layout; it has no logic of its own,
 * so showing and removing it, under the tag "Loading" in the tests, is left to the caller.
 */
package com.zenmelia.footybuzz.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.zenmelia.footybuzz.R

/**
 * Shown while an interstitial is requested; the caller dismisses it.
 */
class LoadingAdDialog : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_loading_ad, container, false)
    }
}
