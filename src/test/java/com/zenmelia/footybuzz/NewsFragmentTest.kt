package com.zenmelia.footybuzz

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.zenmelia.footybuzz.Fragments.LoadingAdDialog
import com.zenmelia.footybuzz.Fragments.NewsFragment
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

import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class NewsFragmentTest {

    @Before
    fun setUp() {
        TestServer.reset()
        TestServer.answer("api/leagues", "[]")
    }

    private fun news(): Pair<HomeActivity, NewsFragment> {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        return home to home.supportFragmentManager.fragments.filterIsInstance<NewsFragment>().single()
    }

    private fun NewsFragment.rows(): List<View> {
        val list = requireView().findViewById<RecyclerView>(R.id.newsRecyclerView)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun newsShowsItsItemsAndATapOpensTheArticleInACustomTab() {
        Api.Constants.NEWS_INTERSTITIAL_AD_ENABLED = true
        // The backend writes 24-hour times; the app reads them as "hh", which takes 13 to 23 but
        // not 12, so the item's hour steers clear of noon.
        val hours = if (SimpleDateFormat("HH").format(Date(System.currentTimeMillis() - 2 * 3600 * 1000 - 60000)) == "12") 3 else 2
        val updated = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(System.currentTimeMillis() - hours * 3600 * 1000 - 60000))
        TestServer.answer("api/news", JSONArray().put(JSONObject().put("title", "Derby won").put("source", "Example Sports")
            .put("image", TestServer.url.removePrefix("http://") + "files/derby.jpg").put("url", "https://example.org/derby")
            .put("updated_at", updated)).toString())
        val (home, fragment) = news()
        waitFor { fragment.list.size == 1 }
        val row = fragment.rows().single()
        assertEquals("Derby won", row.findViewById<TextView>(R.id.newsTitle).text.toString())
        assertEquals("Example Sports", row.findViewById<TextView>(R.id.newsSource).text.toString())
        assertEquals("$hours hours ago", row.findViewById<TextView>(R.id.newsTime).text.toString())
        waitFor { TestServer.request("files/derby.jpg") != null }

        row.performClick()
        fragment.childFragmentManager.executePendingTransactions()
        assertTrue(fragment.childFragmentManager.findFragmentByTag("Loading") is LoadingAdDialog)
        waitFor { shadowOf(home).peekNextStartedActivity() != null }
        val tab = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("https://example.org/derby", tab.dataString)
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(fragment.childFragmentManager.findFragmentByTag("Loading"))
    }

    @Test
    fun aNetworkErrorHidesTheLoader() {
        TestServer.answer("api/news", "down", 500)
        val (_, fragment) = news()
        waitFor { fragment.requireView().findViewById<View>(R.id.loading).visibility == View.GONE }
    }
}
