/*
 * Shows football league standings, with a popup menu for picking a league and a row of buttons for
 * picking a group when a table is split into groups. On view creation, standingsHome makes one
 * request that returns both the league list and the first table. The league list fills the popup
 * menu and LEAGUES_MAP, and picking a league sends its id to fetchStandings. Both responses end in
 * parseStandings, which clears GROUPS_MAP, standingsArray and the group buttons before rebuilding
 * them, so each new table replaces the previous one entirely. The loading animation and the list
 * are toggled opposite each other around every request.
 */
package com.zenmelia.footybuzz.Fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.get
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.facebook.ads.NativeAdLayout
import com.zenmelia.footybuzz.Adapters.StandingsAdapter
import com.zenmelia.footybuzz.Models.Standing
import com.zenmelia.footybuzz.R
import com.zenmelia.footybuzz.Utils.Api
import com.zenmelia.footybuzz.Widgets.GoogleRegularTextView

import org.json.JSONArray
import org.json.JSONObject

class StandingsFragment : Fragment() {

    /**
     * Created in onViewCreated and anchored to the showLeagues view; its items are added only by
     * standingsHome.
     */
    var mPopupMenu: PopupMenu? = null
    /**
     * Maps the league title shown in the menu to its league id. If two leagues share a name, the
     * later id is stored for both menu entries.
     */
    val LEAGUES_MAP: HashMap<String, Int> = HashMap()
    /**
     * Used only as a set of group names, since the stored value is always 0 and only the keys are
     * read.
     */
    val GROUPS_MAP: HashMap<String, Int> = HashMap()
    /**
     * Holds every team of a grouped table, each tagged with its group name, so a group button can
     * filter it without a new request.
     */
    val standingsArray: ArrayList<Standing> = arrayListOf()
    var isFinishing = false
    /**
     * Name of the group whose button is highlighted; reset to the first sorted group on each
     * grouped parse.
     */
    var selected = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_standings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mPopupMenu = PopupMenu(requireContext(), requireView().findViewById(R.id.showLeagues))
        val itemClickListener = PopupMenu.OnMenuItemClickListener {
            requireView().findViewById<GoogleRegularTextView>(R.id.league_name).text =
                it.title.toString()
            // The title always comes from a menu item that standingsHome added in the same step
            // that filled LEAGUES_MAP, so the lookup is expected to succeed.
            val id = LEAGUES_MAP[it.title.toString()]!!
            fetchStandings(id)
            true
        }

        mPopupMenu?.setOnMenuItemClickListener(itemClickListener)

        val clickListener = View.OnClickListener {
            mPopupMenu?.show()
        }

        requireView().findViewById<LinearLayout>(R.id.showLeagues).setOnClickListener(clickListener)
        requireView().findViewById<RecyclerView>(R.id.standingsRecyclerView).layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        // Starts the first request, which fills the league menu and shows the initial table.
        standingsHome()

        val adContainer = requireView().findViewById<NativeAdLayout>(R.id.native_banner_ad_container)
        adContainer?.visibility = View.GONE
    }

    fun standingsHome() {
        AndroidNetworking.get(Api.STANDINGS_HOME)
            .setTag("StandingsHome")
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    // getJSONArray and getJSONObject throw JSONException when a key is missing, so
                    // the response must contain both "tables" and "standings".
                    val leaguesArray: JSONArray = response.getJSONArray("tables")
                    val leagueSize = leaguesArray.length()

                    if (leagueSize > 0) {
                        for (i in 0 until leagueSize) {
                            val league = leaguesArray.get(i) as JSONObject
                            val leagueName = league.getString("name")
                            // Only the first league passes this check, because it makes the
                            // selector visible. For tables [A, B], the label reads A and the menu
                            // holds A and B.
                            if (view?.findViewById<View>(R.id.showLeagues) != null && requireView().findViewById<View>(
                                    R.id.showLeagues
                                ).visibility != View.VISIBLE
                            ) {
                                requireView().findViewById<View>(R.id.showLeagues).visibility =
                                    View.VISIBLE
                                requireView().findViewById<GoogleRegularTextView>(R.id.league_name)
                                    .text = leagueName
                            }
                            mPopupMenu?.menu?.add(leagueName)
                            LEAGUES_MAP[leagueName] = league.getInt("id")
                        }
                    }

                    // view is null if the fragment's view was destroyed before the response
                    // arrived; the safe calls then skip the UI updates.
                    val animationView = view?.findViewById<LottieAnimationView>(R.id.loading)
                    animationView?.cancelAnimation()
                    animationView?.visibility = View.GONE

                    view?.findViewById<RecyclerView>(R.id.standingsRecyclerView)?.visibility = View.VISIBLE

                    // standings.data is an array of arrays, one per group, and has_groups equal to
                    // 1 marks a grouped table.
                    parseStandings(
                        response.getJSONObject("standings").getJSONArray("data"),
                        response.getJSONObject("standings").getInt("has_groups") == 1
                    )
                }

                override fun onError(error: ANError) {
                    // context is null once the fragment is detached, and requireContext would
                    // throw at that point.
                    if (context == null) return
                    Toast.makeText(
                        requireContext(),
                        "Network error " + error.localizedMessage,
                        Toast.LENGTH_SHORT
                    ).show()
                }

            })
    }

    fun fetchStandings(id: Int) {
        // The loader is shown and the list hidden until the response arrives; both handlers
        // reverse this.
        val animationView = view?.findViewById<LottieAnimationView>(R.id.loading)
        animationView?.visibility = View.VISIBLE
        animationView?.playAnimation()

        view?.findViewById<RecyclerView>(R.id.standingsRecyclerView)?.visibility =
            View.GONE

        // The chosen league id fills the "id" path parameter of the endpoint.
        AndroidNetworking.get(Api.STANDINGS_BY_ID)
            .addPathParameter("id", id.toString())
            .setTag("StandingsHome")
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    val animationView =
                        view?.findViewById<LottieAnimationView>(R.id.loading)
                    animationView?.cancelAnimation()
                    animationView?.visibility = View.GONE

                    view?.findViewById<RecyclerView>(R.id.standingsRecyclerView)?.visibility =
                        View.VISIBLE

                    parseStandings(
                        response.getJSONArray("data"),
                        response.getInt("has_groups") == 1
                    )
                }

                override fun onError(error: ANError) {
                    // On failure the loader is hidden and the list is shown again, so the
                    // previously parsed table stays on screen.
                    val animationView = view?.findViewById<LottieAnimationView>(R.id.loading)
                    animationView?.cancelAnimation()
                    animationView?.visibility = View.GONE
                    view?.findViewById<RecyclerView>(R.id.standingsRecyclerView)?.visibility = View.VISIBLE
                    if (context == null) return
                    Toast.makeText(
                        requireContext(),
                        "Network error " + error.localizedMessage,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })
    }

    /**
     * Rebuilds all group and team state from one response. The clears come first so that buttons
     * and teams from an earlier league are never mixed with the new ones.
     */
    fun parseStandings(standings: JSONArray, hasGroups: Boolean) {
        val groupsContainer =
            view?.findViewById<LinearLayout>(R.id.groups_buttons_container)
        if (groupsContainer != null && groupsContainer.childCount > 0) groupsContainer.removeAllViews()
        GROUPS_MAP.clear()
        standingsArray.clear()
        val recyclerView = view?.findViewById<RecyclerView>(R.id.standingsRecyclerView)
        if (recyclerView != null) {
            val context = requireContext()
            // Grouped standings go to standingsArray; ungrouped ones are shown directly
            val arrayList: ArrayList<Standing> = arrayListOf()
            // Each element is one group's array of team objects, already in table order, so a
            // team's rank is its position plus one.
            val groupsSize = standings.length()
            if (groupsSize > 0) {
                for (i in 0 until groupsSize) {
                    val group = standings.get(i) as JSONArray
                    val groupSize = group.length()
                    if (groupSize > 0) {
                        for (j in 0 until groupSize) {
                            val stand = group.get(j) as JSONObject
                            val teamRank = j + 1
                            var groupName = stand.getString("group")
                            // A name containing a colon keeps only the second piece after
                            // splitting on ": ". For example, "Stage: Group A" becomes "Group A".
                            if (groupName.contains(":")) {
                                groupName = stand.getString("group").split(": ")[1]
                            } else {
                                groupName = stand.getString("group")
                            }
                            // Names are recorded for ungrouped tables too, but buttons are built
                            // from them only when hasGroups is true.
                            GROUPS_MAP[groupName] = 0
                            if (hasGroups) {
                                // The j == 0 argument flags the team that leads its group. Grouped
                                // teams are kept for later filtering rather than shown at once.
                                standingsArray.add(
                                    Standing(
                                        teamRank,
                                        stand.getString("teamName"),
                                        stand.getString("logo"),
                                        stand.getInt("points"),
                                        stand.getInt("goalsDiff"),
                                        stand.getJSONObject("all").getInt("win"),
                                        stand.getJSONObject("all").getInt("draw"),
                                        stand.getJSONObject("all").getInt("lose"),
                                        stand.getJSONObject("all").getInt("goalsFor"),
                                        stand.getJSONObject("all").getInt("goalsAgainst"),
                                        j == 0,
                                        hasGroups,
                                        groupName
                                    )
                                )
                            } else {
                                arrayList.add(
                                    Standing(
                                        teamRank,
                                        stand.getString("teamName"),
                                        stand.getString("logo"),
                                        stand.getInt("points"),
                                        stand.getInt("goalsDiff"),
                                        stand.getJSONObject("all").getInt("win"),
                                        stand.getJSONObject("all").getInt("draw"),
                                        stand.getJSONObject("all").getInt("lose"),
                                        stand.getJSONObject("all").getInt("goalsFor"),
                                        stand.getJSONObject("all").getInt("goalsAgainst"),
                                        j == 0,
                                        hasGroups,
                                        groupName
                                    )
                                )
                            }
                        }
                    }
                }
            }
            // For a grouped table arrayList is empty, and this adapter is replaced by the filtered
            // one set after the buttons are built.
            recyclerView.adapter = StandingsAdapter(context, arrayList)
        }

        if (hasGroups) {
            // Plain String.compareTo ordering, which is case-sensitive: "Group A" comes before
            // "Group B", and uppercase letters sort before lowercase.
            val sortedGroupNames = GROUPS_MAP.keys.sortedWith(object : Comparator<String> {
                override fun compare(first: String, second: String): Int = first.compareTo(second)
            })
            sortedGroupNames.forEachIndexed { i, sortedGroupName ->
                val inflater = LayoutInflater.from(requireContext())
                // The container is passed only to supply layout params. With attachToRoot false,
                // the button is added explicitly after its listener is set.
                val groupButton = inflater.inflate(
                    R.layout.groups_single_action,
                    view?.findViewById<ViewGroup>(R.id.groups_buttons_container),
                    false
                ) as TextView
                groupButton.text = sortedGroupName
                // The first sorted group is preselected and given the highlight tint, while every
                // other button gets the plain tint.
                if (i == 0) {
                    selected = groupButton.text.toString()
                    groupButton.background.setTint(Color.parseColor("#ff3600"))
                    groupButton.setTextColor(Color.parseColor("#ffffff"))
                } else {
                    groupButton.background.setTint(Color.parseColor("#000000"))
                    groupButton.setTextColor(Color.parseColor("#ffffff"))
                }
                groupButton.setOnClickListener { v: View ->
                    val button = v as TextView
                    // Every button is reset to the plain tint before the clicked one is
                    // highlighted, so exactly one button looks selected.
                    for (index in 0 until requireView().findViewById<LinearLayout>(R.id.groups_buttons_container).childCount) {
                        val b =
                            requireView().findViewById<LinearLayout>(R.id.groups_buttons_container)[index] as TextView
                        b.background.setTint(Color.parseColor("#000000"))
                        b.setTextColor(Color.parseColor("#ffffff"))
                    }
                    button.background.setTint(Color.parseColor("#ff3600"))
                    button.setTextColor(Color.parseColor("#ffffff"))
                    selected = button.text.toString()
                    val recyclerView = view?.findViewById<RecyclerView>(R.id.standingsRecyclerView)
                    // A new adapter is built from standingsArray filtered by the chosen name; no
                    // network call is made.
                    recyclerView?.adapter = StandingsAdapter(
                        requireContext(),
                        standingsArray.filter { it.groupName == selected })
                }
                requireView().findViewById<LinearLayout>(R.id.groups_buttons_container)
                    .addView(groupButton)
            }
            // Shows the preselected group. If no group names were found, selected keeps its value
            // from an earlier parse, and the filter usually yields an empty list.
            view?.findViewById<RecyclerView>(R.id.standingsRecyclerView)?.adapter =
                StandingsAdapter(requireContext(), standingsArray.filter { it.groupName == selected })
        } else {
            val layout =
                view?.findViewById<LinearLayout>(R.id.groups_buttons_container)
            // For an ungrouped table the button row is emptied so that no stale group buttons
            // remain.
            layout?.removeAllViews()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        isFinishing = true
    }
}
