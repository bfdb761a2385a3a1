/*
 * Shows one row per League with its name and a Glide-loaded image. Tapping a row starts
 * GamesActivity, passing the league's id as "league_id" and its name as "name".
 */
package com.zenmelia.footybuzz.Adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.zenmelia.footybuzz.GamesActivity
import com.zenmelia.footybuzz.Models.League
import com.zenmelia.footybuzz.R
import com.zenmelia.footybuzz.Utils.Api

import java.util.ArrayList

class LeaguesAdapter(val mList: ArrayList<League>) :
    RecyclerView.Adapter<LeaguesAdapter.LeaguesViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LeaguesViewHolder {

        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.league_item_view, parent, false)
        return LeaguesViewHolder(view)
    }

    override fun onBindViewHolder(holder: LeaguesViewHolder, position: Int) {
        val obj:League = mList[position]
        holder.name.text = obj.name
        // The league's image path is appended directly to Api.BASE_URL with no separator added, so
        // obj.image has to be a path relative to that base.
        Glide.with(holder.image).load( Api.BASE_URL + obj.image).into(holder.image)
        holder.itemView.setOnClickListener {

            // The click uses the clicked view's context and the League captured when the row was
            // bound.
            val context:Context = it.context
            val launchActivity = Intent(it.context,GamesActivity::class.java)
            launchActivity.putExtra(
                "league_id",obj.id
            )
            launchActivity.putExtra("name",obj.name)
            context.startActivity(launchActivity)
        }
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    class LeaguesViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.name)
        val image: ImageView = view.findViewById(R.id.image)

    }
}
