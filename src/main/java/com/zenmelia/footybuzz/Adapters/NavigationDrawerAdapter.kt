/*
 * Builds the rows of a navigation drawer list from ItemNav.navMenuItems, inflating a header layout
 * for header items and an icon-and-title row for the rest. Selection is kept in each item's
 * isChecked flag. A tap clears every flag, sets the tapped one, redraws the list through
 * notifyDataSetChanged so only that row gets its COLORS highlight, and then forwards the position
 * to the OnItemClickListener given to the constructor.
 */
package com.zenmelia.footybuzz.Adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.zenmelia.footybuzz.Models.ItemNav
import com.zenmelia.footybuzz.R

class NavigationDrawerAdapter(context: Context, resource: Int, onItemClickListener: AdapterView.OnItemClickListener) : ArrayAdapter<Any?>(context, resource) {
    var mList = ItemNav.navMenuItems
    var onItemClickListener: AdapterView.OnItemClickListener = onItemClickListener
    /**
     * Counts from mList rather than from ArrayAdapter's own storage, which the constructor leaves
     * empty, so every row comes from mList.
     */
    override fun getCount(): Int {
        return mList.size
    }

    val COLORS = intArrayOf(Color.parseColor("#EA8D04"), Color.parseColor("#EA8D04"), Color.parseColor("#EA8D04"), Color.parseColor("#EA8D04"), Color.parseColor("#EA8D04"))
    interface NavItemSelectedListener {
        fun onNavItemSelected(position: Int)
    }

    fun setOnNavItemSelectedListener(listener: NavItemSelectedListener) {}

    /**
     * Inflates a new view on every call and ignores convertView, so no binding from an earlier
     * position is carried over.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = mList[position]
        val view: View
        if (item.isHeader) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.nav_header_main, parent, false)
        } else {
            view = LayoutInflater.from(parent.context).inflate(R.layout.navigation_item, parent, false)
            val icon = view.findViewById<ImageView>(R.id.icon)
            val text = view.findViewById<TextView>(R.id.text)
            val highlight = view.findViewById<View>(R.id.highlight)
            icon.setImageResource(item.img)
            text.text = item.title
            if (item.isChecked) {
                // The highlight color is picked by position, so COLORS needs an entry for each
                // position that can be checked; its five entries cover positions 0 to 4.
                highlight.setBackgroundColor(COLORS[position])
            } else {
                highlight.setBackgroundColor(Color.parseColor("#1B1B1B"))
            }
            // Select only the tapped item and notify the listener
            view.setOnClickListener {
                for (i in 0 until mList.size) {
                    mList[i].isChecked = false
                }
                item.isChecked = true
                notifyDataSetChanged()
                // Passes null for parent and view and 0 for id, so the listener can rely only on
                // position.
                onItemClickListener.onItemClick(null, null, position, 0)
            }
        }
        return view
    }
}
