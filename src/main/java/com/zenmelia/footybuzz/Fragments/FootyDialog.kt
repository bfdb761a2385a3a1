/*
 * Shows a titled message dialog built from its arguments Bundle, and turns its action text into a
 * link launcher. onCreateView inflates the layout, then onViewCreated fills both texts and wires
 * the click, so the arguments must be set before the fragment is shown. A missing text key leaves
 * that TextView empty.
 */
package com.zenmelia.footybuzz.Fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.zenmelia.footybuzz.R

/**
 * Shows the "title" and "body_text" arguments; its button opens the "action" address with
 * ACTION_VIEW.
 */
class FootyDialog : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_footy_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.dialog_title).text = arguments?.getString("title")
        view.findViewById<TextView>(R.id.dialog_body).text = arguments?.getString("body_text")
        view.findViewById<TextView>(R.id.dialog_action).setOnClickListener {
            // The address is read when the button is clicked, not when the view is built.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(arguments?.getString("action"))))
        }
    }
}
