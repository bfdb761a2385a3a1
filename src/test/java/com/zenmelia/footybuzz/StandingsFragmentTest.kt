/*
 * Tests StandingsFragment inside HomeActivity, with TestServer answering api/league/tables/home
 * and api/league/tables/<id>. row and the premier and champions fixtures build standings answers:
 * an ungrouped league with one list, and a grouped league whose groups arrive as B then A.
 * standings() opens the home screen and waits for the first table answer. teams() and
 * groupButtons() then read the rows and group buttons off the fragment's view. failAfterClosing
 * holds a server answer until the activity is destroyed, then checks that the late failure changes
 * nothing on screen.
 */
package com.zenmelia.footybuzz

import android.graphics.Color
import android.graphics.BlendModeColorFilter
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zenmelia.footybuzz.Fragments.StandingsFragment
import com.zenmelia.footybuzz.Utils.Api

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class StandingsFragmentTest {

    /**
     * Every row has the same win, draw, loss and goal counts under "all", so a detail check can
     * look for fixed values such as one win.
     */
    private fun row(group: String, team: String, points: Int) = JSONObject()
        .put("group", group).put("teamName", team).put("logo", "").put("points", points).put("goalsDiff", 0)
        .put("all", JSONObject().put("win", 1).put("draw", 2).put("lose", 3).put("goalsFor", 4).put("goalsAgainst", 5))

    private val premier = JSONObject().put("has_groups", 0)
        .put("data", JSONArray().put(JSONArray().put(row("Premier", "Arsenal", 40)).put(row("Premier", "Chelsea", 31))))

    /**
     * Group B comes first in the answer and Group A second, so the tests can check the fragment's
     * own ordering of groups.
     */
    private val champions = JSONObject().put("has_groups", 1).put("data", JSONArray()
        .put(JSONArray().put(row("UCL: Group B", "Inter", 12)).put(row("UCL: Group B", "Porto", 6)))
        .put(JSONArray().put(row("UCL: Group A", "Bayern", 10))))

    @Before
    fun setUp() {
        TestServer.reset()
        TestServer.answer("api/news", "[]")
        // reset turns the review flag off, so it is switched on again here for every test in this
        // class.
        Api.Constants.IN_REVIEW = true
    }

    private fun standings(): StandingsFragment {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val fragment = home.supportFragmentManager.fragments.filterIsInstance<StandingsFragment>().single()
        // The table request runs off the main thread; after it is recorded, a 100 ms idle lets the
        // answer be applied to the view.
        waitFor { TestServer.request("api/league/tables/home") != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return fragment
    }

    private fun StandingsFragment.teams(): List<String> {
        val list = requireView().findViewById<RecyclerView>(R.id.standingsRecyclerView)
        // The list is measured and laid out at 1000 by 4000 so that the RecyclerView binds rows as
        // children; childCount counts only bound rows.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.team_name).text.toString() }
    }

    private fun StandingsFragment.groupButtons(): List<TextView> {
        val container = requireView().findViewById<LinearLayout>(R.id.groups_buttons_container)
        return (0 until container.childCount).map { container.getChildAt(it) as TextView }
    }

    /** The colour this button's own background was tinted with. */
    private fun TextView.tintColor() = ReflectionHelpers.getField<BlendModeColorFilter>(background, "mBlendModeColorFilter").color

    @Test
    fun homeTablesFillTheSelectorAndPickingALeagueShowsItsGroups() {
        TestServer.answer("api/league/tables/home", JSONObject().put("tables", JSONArray()
            .put(JSONObject().put("id", 1).put("name", "Premier League"))
            .put(JSONObject().put("id", 3).put("name", "Champions League"))).put("standings", premier).toString())
        TestServer.answer("api/league/tables/3", champions.toString())
        val fragment = standings()
        val view = fragment.requireView()

        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.showLeagues).visibility)
        assertEquals("Premier League", view.findViewById<TextView>(R.id.league_name).text.toString())
        // An ungrouped league shows its teams directly and no group buttons.
        assertEquals(listOf("Arsenal", "Chelsea"), fragment.teams())
        assertTrue(fragment.groupButtons().isEmpty())

        view.findViewById<View>(R.id.showLeagues).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val champ = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == "Champions League" }
        // The popup is driven through its click listener, picking the entry by title, as a tap on
        // that item would.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(champ)
        waitFor { TestServer.request("api/league/tables/3") != null && fragment.groupButtons().isNotEmpty() }

        assertEquals("Champions League", view.findViewById<TextView>(R.id.league_name).text.toString())
        // The "UCL: " prefix is stripped from the labels, and the groups are sorted, so Group A
        // comes first and its single team, Bayern, is shown.
        assertEquals(listOf("Group A", "Group B"), fragment.groupButtons().map { it.text.toString() })
        assertEquals(listOf("Bayern"), fragment.teams())

        fragment.groupButtons()[1].performClick()
        assertEquals(listOf("Inter", "Porto"), fragment.teams())
        // Clicking the second button switches the list to Inter and Porto and records Group B as
        // selected.
        assertEquals("Group B", fragment.selected)
    }

    @Test
    fun theSelectedGroupButtonIsOrangeAndTheOthersBlack() {
        TestServer.answer("api/league/tables/home", JSONObject().put("tables", JSONArray()
            .put(JSONObject().put("id", 3).put("name", "Champions League"))).put("standings", champions).toString())
        val fragment = standings()
        val buttons = fragment.groupButtons()
        // Only the selected group's button carries the orange tint; the first group starts out
        // selected.
        assertEquals(listOf(Color.parseColor("#ff3600"), Color.BLACK), buttons.map { it.tintColor() })
        buttons[1].performClick()
        assertEquals(listOf(Color.BLACK, Color.parseColor("#ff3600")), buttons.map { it.tintColor() })
    }

    @Test
    fun aRowArrowExpandsAndCollapsesItsDetail() {
        TestServer.answer("api/league/tables/home", JSONObject().put("tables", JSONArray()
            .put(JSONObject().put("id", 1).put("name", "Premier League"))).put("standings", premier).toString())
        val fragment = standings()
        fragment.teams()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.standingsRecyclerView)
        // A two-second idle lets the layout settle before the second row is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val second = list.getChildAt(1)
        val detail = second.findViewById<View>(R.id.collapsedView)
        assertEquals(View.GONE, detail.visibility)

        second.findViewById<View>(R.id.viewStandings).performClick()
        // The expand and collapse steps are animated, so each click is followed by a one-second
        // idle before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, detail.visibility)
        // The detail shows the row's win count from "all", which the fixture sets to 1.
        assertEquals("1", second.findViewById<TextView>(R.id.w).text.toString())

        second.findViewById<View>(R.id.viewStandings).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, detail.visibility)
    }

    /** Fails the path's request only once the home screen has closed; nothing may show or throw then. */
    private fun failAfterClosing(path: String, act: (StandingsFragment) -> Unit = {}) {
        // The latch blocks the server thread before it records or answers the request, so the
        // failure can only arrive after the activity is destroyed.
        val latch = CountDownLatch(1)
        TestServer.held["/$path"] = latch
        TestServer.answer(path, "down", 500)
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        act(controller.get().supportFragmentManager.fragments.filterIsInstance<StandingsFragment>().single())
        controller.pause().stop().destroy()
        latch.countDown()
        waitFor { TestServer.request(path) != null }
        // The client gets the 500 on its own thread; the sleep and the looper idle let any
        // callback it posts run before the toast is checked.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tableRequestsThatFailAfterTheScreenClosedAreDropped() {
        failAfterClosing("api/league/tables/home")
        // A good home answer lets the second case get as far as its own request for league 3,
        // which act starts through fetchStandings.
        TestServer.answer("api/league/tables/home", JSONObject().put("tables", JSONArray()).put("standings", premier).toString())
        failAfterClosing("api/league/tables/3") { it.fetchStandings(3) }
    }

    @Test
    fun aFailedTableRequestToasts() {
        TestServer.answer("api/league/tables/home", "down", 500)
        standings()
        // The toast text begins with "Network error", whatever detail follows it.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Network error"))
    }
}
