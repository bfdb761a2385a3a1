/*
 * Shows a dialog with one button per stream source, where each button's tag links it back to its
 * Source. The caller must set sources before the view is created, and the dialog dismisses itself
 * if sources is null at that point. A click finds every source whose tag matches. An ".m3u8"
 * stream is handed to PlayerActivity through playLink, and any other stream is opened with an
 * ACTION_VIEW intent.
 */
package com.zenmelia.footybuzz.Fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.zenmelia.footybuzz.Models.Source
import com.zenmelia.footybuzz.Player.PlayerActivity
import com.zenmelia.footybuzz.R

import java.util.ArrayList

class SelectSourceDialog : DialogFragment() {

    /**
     * Held only in this field and not written to a Bundle, so a recreated dialog starts with null
     * here and dismisses itself.
     */
    var sources: ArrayList<Source>? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_select_source_dialog, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // A transparent window background means only the inflated layout's own drawing is shown.
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        super.onViewCreated(view, savedInstanceState)


        if(sources != null) {
            val size: Int = sources!!.size
            if (size > 0) {
                var i = 0
                do {
                    val pos: Int = i
                    i++
                    val source = sources!![pos]
                    // Inflated with the root as parent so it gets that parent's layout params. It
                    // is then added to the root, which must be a LinearLayout.
                    val btn: TextView = LayoutInflater.from(context).inflate(R.layout.src_layout,view as ViewGroup?, false) as TextView
                    btn.text = source.title
                    // The loop does not stop at the first match, so several sources sharing one
                    // tag would each be opened in turn.
                    btn.tag = source.tag
                    btn.setOnClickListener { view ->
                        sources!!.forEach {
                            if (view.tag == it.tag) {
                                // ".m3u8" streams open in PlayerActivity. Other streams go to any
                                // app handling ACTION_VIEW, or a toast says none can, and only the
                                // PlayerActivity path dismisses the dialog.
                                if (it.stream.contains(".m3u8")) {
                                    playLink(it.stream,it.headers)
                                } else {
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = Uri.parse(it.stream)
                                    try {
                                        startActivity(intent)
                                    } catch (e: ActivityNotFoundException) {
                                        Toast.makeText(context, "No app can open this stream", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        }
                    }
                    (view as LinearLayout).addView(btn)
                } while (i < size)
            }
        }else{
            dismiss()
        }
    }
    /**
     * Starts PlayerActivity with the stream URI as its data. Headers are sent as the
     * "stream_extras" extra.
     */
    private fun playLink(link: String,headers: String) {
        val intent = Intent(context, PlayerActivity::class.java)
        intent.data = Uri.parse(link)
        // An empty headers string or the literal text "null" sends no extra.
        if (headers.isNotEmpty() && headers != "null") {
            intent.putExtra("stream_extras", headers)
        }
        startActivity(intent)
        // Dismisses after starting the activity, so the dialog closes only on this path.
        dismiss()
    }

}
