/*
 * Robolectric tests of the Home shell: bottom tabs, pager, toolbar title, drawer, the review
 * switch between the leagues and standings pages, the launch interstitial and the request dialog.
 * Leagues and news are answered with empty lists, so the pages load without data.
 */
package com.zenmelia.footybuzz

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zenmelia.footybuzz.Fragments.LiveFragment
import com.zenmelia.footybuzz.Fragments.NewsFragment
import com.zenmelia.footybuzz.Fragments.StandingsFragment
import com.zenmelia.footybuzz.Models.ItemNav
import com.zenmelia.footybuzz.Utils.Api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    @Before
    fun setUp() {
        TestServer.reset()
        TestServer.answer("api/leagues", "[]")
        TestServer.answer("api/news", "[]")
        // Drawer taps change the shared navMenuItems flags in place and those changes carry over
        // between tests, so only Home, at index 1, is checked again before each test.
        ItemNav.navMenuItems.forEachIndexed { i, item -> item.isChecked = i == 1 }
    }

    private fun home(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    private fun HomeActivity.title() = findViewById<TextView>(R.id.toolbar_title).text.toString()

    /** Runs the drawer's slide to its end, as the frames of a device would. */
    private fun settle(drawer: DrawerLayout) {
        // Sixty frames of 16 ms, nearly a second, give the drawer's slide time to finish.
        repeat(60) {
            drawer.computeScroll()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
    }

    @Test
    fun bottomNavigationSwipesAndDrawerDriveTheShell() {
        val home = home()
        val pager = home.findViewById<ViewPager>(R.id.viewPager)
        val tabs = home.findViewById<BottomNavigationView>(R.id.tabLayout)

        // Picking the news tab moves the pager to page 1 and retitles the toolbar.
        tabs.selectedItemId = R.id.news
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("News", home.title())
        assertEquals(1, pager.currentItem)

        // Paging back works the other way: the title and the checked tab follow the pager.
        pager.setCurrentItem(0, false)
        assertEquals("Home", home.title())
        assertTrue(tabs.menu.findItem(R.id.home).isChecked)

        val drawer = home.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Below, the toolbar's first ImageButton, its navigation button, is clicked to open the
        // drawer.
        val toolbar = home.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is android.widget.ImageButton }.performClick()
        settle(drawer)
        assertTrue(drawer.isDrawerOpen(Gravity.START))

        val list = home.findViewById<ListView>(R.id.left_drawer)
        // Position 0 is the header row, so the titles start at 1.
        val titles = (1 until list.adapter.count).map {
            list.adapter.getView(it, null, list).findViewById<TextView>(R.id.text).text.toString()
        }
        assertEquals(listOf("Home", "Other Apps", "Share", "About"), titles)

        // Position 3 is Share, which sends an ACTION_SEND text.
        list.adapter.getView(3, null, list).performClick()
        val share = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Football App"))

        // About retitles the screen and closes the drawer.
        list.adapter.getView(4, null, list).performClick()
        assertEquals("About", home.title())
        settle(drawer)
        assertFalse(drawer.isDrawerVisible(Gravity.START))

        // With the drawer closed, back finishes the activity.
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun theDrawerHighlightsOnlyTheTappedRow() {
        val home = home()
        val list = home.findViewById<ListView>(R.id.left_drawer)
        // Position 2 is Other Apps.
        list.adapter.getView(2, null, list).performClick()
        assertEquals("Other Apps", home.title())
        val colours = (1 until list.adapter.count).map {
            (list.adapter.getView(it, null, list).findViewById<View>(R.id.highlight).background as ColorDrawable).color
        }
        // Only the tapped row's highlight differs; the other three share one colour.
        assertEquals(listOf(Color.parseColor("#1B1B1B"), Color.parseColor("#EA8D04"), Color.parseColor("#1B1B1B"),
            Color.parseColor("#1B1B1B")), colours)
    }

    @Test
    fun thePagesFollowTheReviewFlag() {
        val live = home()
        // Outside review, page 0 is the LiveFragment that ViewPagerAdapter picks.
        assertTrue(live.supportFragmentManager.fragments.any { it is LiveFragment })
        assertTrue(live.supportFragmentManager.fragments.none { it is StandingsFragment })
        assertTrue(live.supportFragmentManager.fragments.any { it is NewsFragment })

        // Set before the second home(), so it applies to that screen's pager.
        Api.Constants.IN_REVIEW = true
        // Clearing the log leaves only the review screen's requests for the null check below.
        TestServer.requests.clear()
        TestServer.answer("api/league/tables/home", """{"tables":[],"standings":{"has_groups":0,"data":[]}}""")
        val review = home()
        assertTrue(review.supportFragmentManager.fragments.any { it is StandingsFragment })
        assertTrue(review.supportFragmentManager.fragments.none { it is LiveFragment })
        waitFor { TestServer.request("api/league/tables/home") != null }
        // The standings page fetches tables, and nothing on the review screen asks for leagues.
        assertNull(TestServer.request("api/leagues"))
    }

    @Test
    fun aFailedLaunchInterstitialLeavesHomeUsable() {
        // A launch interstitial that fails, with the DFP fallback on, must leave Home open with
        // working tabs.
        Api.Constants.LAUNCH_AD_ENABLED = true
        Api.Constants.FALLBACK_TO_DFP = true
        val home = home()
        // The news request shows the screen has loaded; idling then lets the pending callbacks
        // run.
        waitFor { TestServer.request("api/news") != null }
        shadowOf(Looper.getMainLooper()).idle()
        home.findViewById<BottomNavigationView>(R.id.tabLayout).selectedItemId = R.id.news
        assertEquals("News", home.title())
        assertFalse(home.isFinishing)
    }

    @Test
    fun theRequestDialogShowsItsLayoutUntilOkay() {
        val home = home()
        home.showTarlaDialog()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val shown = ArrayList<View>()
        // The message is found by searching the dialog window's views for its text.
        dialog.window!!.decorView.findViewsWithText(shown, "Your request has been received.", View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, shown.size)
        assertEquals("OKAY", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        // OKAY dismisses the dialog once the looper runs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
    }
}
