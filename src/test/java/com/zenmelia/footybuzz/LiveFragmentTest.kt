/*
 * Robolectric tests of the leagues page inside a real Home: the grid, its icons, the empty and
 * error states, and whether the home ad slot shows under the ad flags.
 */
package com.zenmelia.footybuzz

import android.os.Looper
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.zenmelia.footybuzz.Fragments.LiveFragment
import com.zenmelia.footybuzz.Utils.Api

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LiveFragmentTest {

    @Before
    fun setUp() {
        TestServer.reset()
        TestServer.answer("api/news", "[]")
    }

    /**
     * Outside review, Home's page 0 is the only LiveFragment; single() fails if there is none or
     * more than one.
     */
    private fun live(): LiveFragment {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        return home.supportFragmentManager.fragments.filterIsInstance<LiveFragment>().single()
    }

    @Test
    fun leaguesFillTheGridAndLoadTheirIconsFromTheBackend() {
        TestServer.answer("api/leagues", """[{"id":1,"icon":"files/pl.png","name":"Premier League"},{"id":2,"icon":"files/ll.png","name":"La Liga"}]""")
        val fragment = live()
        // mList fills asynchronously, so the grid is laid out only after both leagues have
        // arrived.
        waitFor { fragment.mList.size == 2 }
        val grid = fragment.requireView().findViewById<RecyclerView>(R.id.leaguesRecyclerView)
        grid.measure(0, 0)
        grid.layout(0, 0, 1000, 1000)
        // Icon paths are relative, and the request for files/ll.png shows they are fetched from
        // the same backend.
        waitFor { TestServer.request("files/ll.png") != null }
        assertEquals(2, grid.childCount)
        assertEquals(View.GONE, fragment.requireView().findViewById<LinearLayout>(R.id.noDataLayout).visibility)
    }

    @Test
    fun noLeaguesShowTheEmptyState() {
        TestServer.answer("api/leagues", "[]")
        val fragment = live()
        // Waits for the request and the hidden loader together, so the empty state is not checked
        // before the answer lands.
        waitFor { TestServer.request("api/leagues") != null && fragment.requireView().findViewById<View>(R.id.loading).visibility == View.GONE }
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<LinearLayout>(R.id.noDataLayout).visibility)
    }

    @Test
    fun aNetworkErrorToasts() {
        TestServer.answer("api/leagues", "down", 500)
        live()
        // Waits for any toast, then checks that it is the network error.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Network error", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theHomeAdSlotIsHiddenWhenAdsAreOff() {
        TestServer.answer("api/leagues", "[]")
        assertEquals(View.GONE, live().requireView().findViewById<View>(R.id.adContainer).visibility)
    }

    @Test
    fun theHomeAdSlotIsHiddenWhenBothNetworksFail() {
        TestServer.answer("api/leagues", "[]")
        Api.Constants.HOME_AD_ENABLED = true
        Api.Constants.FALLBACK_TO_DFP = true
        val slot = live().requireView().findViewById<View>(R.id.adContainer)
        // The slot starts visible while the ad loads and is hidden only after both networks have
        // failed.
        assertEquals(View.VISIBLE, slot.visibility)
        waitFor { slot.visibility == View.GONE }
    }

    @Test
    fun anAdThatFailsAfterHomeClosedIsDropped() {
        TestServer.answer("api/leagues", "[]")
        Api.Constants.HOME_AD_ENABLED = true
        Api.Constants.FALLBACK_TO_DFP = true
        // Home is destroyed before the ad can answer; the second of idling lets a late failure
        // arrive, and the test passes if nothing throws.
        Robolectric.buildActivity(HomeActivity::class.java).setup().pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}
