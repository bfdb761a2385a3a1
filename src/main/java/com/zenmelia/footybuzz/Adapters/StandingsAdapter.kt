/*
 * Shows a list of Standing rows in a RecyclerView, where tapping a row's icon animates the row
 * open to reveal an extra panel (collapsedView) or closes it again. onViewAttachedToWindow
 * measures the row height with the panel hidden and shown, once for the whole adapter, and stores
 * both in shared fields. onBindViewHolder fills the texts and wires the tap to a ValueAnimator
 * whose progress drives setExpandProgress, which moves the height between the two measurements and
 * blends the icon tint between two colors. The open or closed state is kept in each Standing's
 * expanded flag, so it lasts across rebinds.
 */
package com.zenmelia.footybuzz.Adapters

import android.animation.Animator
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.zenmelia.footybuzz.Models.Standing
import com.zenmelia.footybuzz.R

class StandingsAdapter(val context: Context, val standings: List<Standing>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class StandingsViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val sr: TextView = view.findViewById(R.id.sr)
        val teamLogo: ImageView = view.findViewById(R.id.team_logo)
        val teamName: TextView = view.findViewById(R.id.team_name)
        val viewStandings: ImageView = view.findViewById(R.id.viewStandings)
        val pts: TextView = view.findViewById(R.id.pts)
        val gd: TextView = view.findViewById(R.id.gd)
        val w: TextView = view.findViewById(R.id.w)
        val d: TextView = view.findViewById(R.id.d)
        val l: TextView = view.findViewById(R.id.l)
        val gf: TextView = view.findViewById(R.id.gf)
        val ga: TextView = view.findViewById(R.id.ga)
        val collapsedView: LinearLayout = view.findViewById(R.id.collapsedView)
    }

    /**
     * -1 means not measured yet, 0 means measuring has started, and a positive value is the
     * measured height; setExpandProgress leaves the height alone until both heights are positive.
     */
    var expandedHeight:Int = -1
    var originalHeight = -1
    /**
     * 0 means the color is not resolved yet; onCreateViewHolder fills both colors on the first
     * call.
     */
    var originalBg = 0
    var expandedBg = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (originalBg == 0 || expandedBg == 0) {
            originalBg = ContextCompat.getColor(context, R.color.colorPrimaryDark)
            expandedBg = ContextCompat.getColor(context, R.color.btnColor)
        }
        val view = LayoutInflater.from(context).inflate(R.layout.standings_list_item, parent, false)
        val holder = StandingsViewHolder(view)
        // Each row writes its animated height straight into its own layoutParams, and a holder
        // that is never recycled keeps that height for the row it was set for.
        holder.setIsRecyclable(false)
        return holder
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val model = standings[position]
        val holder = viewHolder as StandingsViewHolder

        holder.sr.text = model.id.toString()
        Glide.with(holder.teamLogo).load(model.image).into(holder.teamLogo)
        holder.teamName.text = model.name
        holder.pts.text = model.pts.toString()
        holder.gd.text = model.gd.toString()
        holder.w.text = model.w.toString()
        holder.d.text = model.d.toString()
        holder.l.text = model.l.toString()
        holder.gf.text = model.gf.toString()
        holder.ga.text = model.ga.toString()

        // The expanded flag flips right after start(), not when the animation ends, so a second
        // tap during an animation starts the opposite one from the current state.
        holder.viewStandings.setOnClickListener {

            if (model.expanded) {

                // (300 / 0.8) is 375 ms. Collapsing runs progress from 1 to 0 and hides the panel
                // only at the end, so its content stays visible while the row shrinks.
                getValueAnimator(false, (300 / 0.8).toLong(), AccelerateDecelerateInterpolator(),
                    { progress -> setExpandProgress(holder, progress) }).apply {
                    addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {}
                        override fun onAnimationEnd(animation: Animator) {
                            holder.collapsedView.visibility = View.GONE
                            Log.v("AnimEnd", "Visibility Executed")}

                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationRepeat(animation: Animator) {}
                    })
                }.start()

                model.expanded = false

            } else {

                // Expanding shows the panel at the start and runs progress from 0 to 1, so the
                // panel is laid out while the row grows.
                getValueAnimator(true, (300 / 0.8).toLong(), AccelerateDecelerateInterpolator(),
                    { progress -> setExpandProgress(holder, progress) }).apply {
                    addListener(object : Animator.AnimatorListener{
                        override fun onAnimationStart(animation: Animator) {
                            holder.collapsedView.visibility = View.VISIBLE
                        }
                        override fun onAnimationEnd(animation: Animator) {}
                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationRepeat(animation: Animator) {}
                    })
                }.start()

                model.expanded = true
            }
        }

        // When the first row is bound already expanded, it replays the expand animation after 500
        // ms. If the heights are not both positive by then, only the tint animates and the height
        // is left as it is.
        if (model.expanded && position == 0) {
            val handler = Handler()
            handler.postDelayed({
                getValueAnimator(true, (300 / 0.8).toLong(), AccelerateDecelerateInterpolator(),
                    { progress -> setExpandProgress(holder, progress) }).apply {
                    addListener(object : Animator.AnimatorListener{
                        override fun onAnimationStart(animation: Animator) {
                            holder.collapsedView.visibility = View.VISIBLE
                        }
                        override fun onAnimationEnd(animation: Animator) {}
                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationRepeat(animation: Animator) {}
                    })
                }.start()

                model.expanded = true
            }, 500)
        }
    }

    // Measures the collapsed and expanded item heights once, on the first attached item
    override fun onViewAttachedToWindow(viewHolder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(viewHolder)

        val holder = viewHolder as StandingsViewHolder

        // The first attached holder sets the value to 0 straight away, so holders attached later
        // skip measuring even before the result is in.
        if (expandedHeight < 0) {

            expandedHeight = 0
            val itemView = holder.itemView

            // A row that is not laid out yet has no real height, so measuring waits for its next
            // layout pass. The listener removes itself so it runs only once.
            if (itemView.isLayoutRequested || !ViewCompat.isLaidOut(itemView))
                itemView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int,
                                                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        v.removeOnLayoutChangeListener(this)

                        // The panel is still GONE at this point, so this height is the collapsed
                        // height.
                        originalHeight = v.height

                        holder.collapsedView.visibility = View.VISIBLE

                        // Making the panel visible triggers a new layout, and this pre-draw
                        // callback reads the height after that layout and before anything is
                        // drawn. It then hides the panel again, so the user never sees the
                        // expanded measuring pass.
                        OneShotPreDrawListener.add(v, Runnable {
                            expandedHeight = v.height
                            holder.collapsedView.visibility = View.GONE
                            Log.e("Size", "Expanded size = $expandedHeight, Collapsed Size = $originalHeight")
                        })
                    }
                })
            else {

                originalHeight = itemView.height

                holder.collapsedView.visibility = View.VISIBLE

                OneShotPreDrawListener.add(itemView, Runnable {
                    expandedHeight = itemView.height
                    holder.collapsedView.visibility = View.GONE
                    Log.e("Size" ,"Expanded size = $expandedHeight, Collapsed Size = $originalHeight")
                })
            }
        }
    }

    override fun getItemCount(): Int {
        return standings.size
    }

    internal fun setExpandProgress(holder: StandingsViewHolder, progress: Float) {

        // Example: originalHeight 100, expandedHeight 260 and progress 0.5 give 100 + 160 * 0.5 =
        // 180.
        if (expandedHeight > 0 && originalHeight > 0 ) {
            holder.itemView.layoutParams.height =
                (originalHeight + (expandedHeight - originalHeight) * progress).toInt()
        }

        holder.viewStandings.setColorFilter(blendColors(originalBg, expandedBg, progress), PorterDuff.Mode.MULTIPLY)

        // Changing layoutParams.height alone does not trigger a new layout, so each animation
        // frame requests one.
        holder.itemView.requestLayout()
    }

    /**
     * forward runs the value from 0 to 1, and otherwise from 1 to 0. The callers always pass a 375
     * ms duration and an AccelerateDecelerateInterpolator. crossinline is needed because the
     * lambda is called from inside the update listener, not directly in this function.
     */
    private inline fun getValueAnimator(forward: Boolean = true, duration: Long, interpolator: TimeInterpolator,
                                        crossinline updateListener: (Float) -> Unit): ValueAnimator {

        val animator = if (forward) ValueAnimator.ofFloat(0f, 1f)
                        else ValueAnimator.ofFloat(1f, 0f)

        animator.addUpdateListener { updateListener(it.animatedValue as Float) }
        animator.duration = duration
        animator.interpolator = interpolator

        return animator

    }

    /**
     * Blends each ARGB channel linearly: ratio 0 gives color1 and ratio 1 gives color2. Example:
     * red channels of 200 and 100 with ratio 0.25 give 200 * 0.75 + 100 * 0.25 = 175. toInt
     * truncates, so fractional channel values round down.
     */
    private fun blendColors(color1: Int, color2: Int, ratio: Float): Int {
        val inverseRatio = 1f - ratio
        val a = Color.alpha(color1) * inverseRatio + Color.alpha(color2) * ratio
        val r = Color.red(color1) * inverseRatio + Color.red(color2) * ratio
        val g = Color.green(color1) * inverseRatio + Color.green(color2) * ratio
        val b = Color.blue(color1) * inverseRatio + Color.blue(color2) * ratio

        return Color.argb(a.toInt(), r.toInt(), g.toInt(), b.toInt())
    }
}
