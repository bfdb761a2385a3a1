/*
 * Robolectric tests of the news page inside Home: row binding, relative times, the interstitial
 * before a custom tab opens, a reattached view, the ad slot after recreation, and the loader on
 * error. Leagues are answered empty, so only news carries data.
 */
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
import org.ocpsoft.prettytime.PrettyTime
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.text.SimpleDateFormat
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class NewsFragmentTest {

    @Before
    fun setUp() {
        TestServer.reset()
        TestServer.answer("api/leagues", "[]")
    }

    private fun news(): Pair<HomeActivity, NewsFragment> {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Page 1 must be current, because BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the
        // page on screen.
        home.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        return home to home.supportFragmentManager.fragments.filterIsInstance<NewsFragment>().single()
    }

    private fun NewsFragment.rows(): List<View> {
        val list = requireView().findViewById<RecyclerView>(R.id.newsRecyclerView)
        // Laying out the list makes RecyclerView create its rows.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun answerOneArticle(updated: String = "2026-01-01 20:00:00") {
        // The image value carries the test server's host but no scheme; the later wait for
        // files/derby.jpg shows it still reaches that server.
        TestServer.answer("api/news", JSONArray().put(JSONObject().put("title", "Derby won").put("source", "Example Sports")
            .put("image", TestServer.url.removePrefix("http://") + "files/derby.jpg").put("url", "https://example.org/derby")
            .put("updated_at", updated)).toString())
    }

    @Test
    fun newsShowsItsItemsAndATapOpensTheArticleInACustomTab() {
        Api.Constants.NEWS_INTERSTITIAL_AD_ENABLED = true
        // The backend writes 24-hour times, and an hour of 12 is the one a 12-hour reading gets wrong.
        val noon = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
            // Noon today is used unless it is less than an hour ago or still ahead, in which case
            // 12:30 yesterday is used; at 11:00, for example, yesterday is chosen.
            if (timeInMillis > System.currentTimeMillis() - 3600 * 1000) { add(Calendar.DATE, -1); set(Calendar.MINUTE, 30) }
        }.time
        // Formatted with HH, the 24-hour pattern the backend writes.
        answerOneArticle(SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(noon))
        val (home, fragment) = news()
        waitFor { fragment.list.size == 1 }
        val row = fragment.rows().single()
        assertEquals("Derby won", row.findViewById<TextView>(R.id.newsTitle).text.toString())
        assertEquals("Example Sports", row.findViewById<TextView>(R.id.newsSource).text.toString())
        // Comparing against PrettyTime on the same instant catches a 12-hour parse.
        assertEquals(PrettyTime().format(noon), row.findViewById<TextView>(R.id.newsTime).text.toString())
        waitFor { TestServer.request("files/derby.jpg") != null }

        row.performClick()
        // With the news interstitial on, a tap first shows LoadingAdDialog in the fragment's child
        // manager.
        fragment.childFragmentManager.executePendingTransactions()
        assertTrue(fragment.childFragmentManager.findFragmentByTag("Loading") is LoadingAdDialog)
        // When the ad is done, the article opens as a custom tab: an ACTION_VIEW intent with the
        // custom-tabs session extra.
        waitFor { shadowOf(home).peekNextStartedActivity() != null }
        val tab = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("https://example.org/derby", tab.dataString)
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))
        shadowOf(Looper.getMainLooper()).idle()
        // The Loading dialog is removed after the tab starts.
        assertNull(fragment.childFragmentManager.findFragmentByTag("Loading"))
    }

    @Test
    fun aRecreatedViewShowsEachArticleOnce() {
        answerOneArticle()
        val (home, fragment) = news()
        waitFor { fragment.list.size == 1 }
        // Detaching and then attaching destroys and rebuilds the fragment's view, while the
        // fragment and its list survive.
        home.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        home.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        waitFor { fragment.requireView().findViewById<RecyclerView>(R.id.newsRecyclerView).adapter != null }
        // Loading again on the new view must not append the same article a second time.
        assertEquals(1, fragment.list.size)
    }

    @Test
    fun theNewsAdSlotIsHiddenWhenItsAdFailsAlsoAfterTheScreenIsRecreated() {
        TestServer.answer("api/news", "[]")
        Api.Constants.NEWS_AD_ENABLED = true
        // recreate() rebuilds Home, so the failed ad must still hide the slot of the new fragment.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().recreate().get()
        val fragment = home.supportFragmentManager.fragments.filterIsInstance<NewsFragment>().single()
        waitFor { fragment.requireView().findViewById<View>(R.id.adContainer).visibility == View.GONE }
    }

    @Test
    fun aNetworkErrorHidesTheLoader() {
        // A 500 answer must still hide the loader.
        TestServer.answer("api/news", "down", 500)
        val (_, fragment) = news()
        waitFor { fragment.requireView().findViewById<View>(R.id.loading).visibility == View.GONE }
    }
}
