/*
 * Robolectric tests of the games screen against a canned backend. Each test answers the endpoints
 * it needs, sets Api.Constants ad flags, builds GamesActivity directly or from a league tap in
 * Home, then waits for the asynchronous load. The tests check row text, the posted form, the
 * AD_LOADED and GAMES_LOADED flags and the sources dialog tagged "Op". The ad tests fix one rule:
 * the loader stays up until both flags are set, in either order.
 */
package com.zenmelia.footybuzz

import android.content.Intent
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.zenmelia.footybuzz.Fragments.LoadingAdDialog
import com.zenmelia.footybuzz.Fragments.SelectSourceDialog
import com.zenmelia.footybuzz.Player.PlayerActivity
import com.zenmelia.footybuzz.Utils.Api

import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GamesActivityTest {

    /**
     * Builds one game with every field the rows read; live becomes is_live 1 or 0, and sources
     * defaults to an empty array.
     */
    private fun game(one: String, two: String, live: Boolean, sources: JSONArray = JSONArray()) = JSONObject()
        .put("channel", JSONObject().put("stream", "http://example.org/primary.m3u8"))
        .put("primary_headers", "Referer: http://example.org/")
        .put("sources", sources)
        .put("league", JSONObject().put("name", "Premier League").put("icon", ""))
        .put("team_one", JSONObject().put("name", one).put("logo", ""))
        .put("team_two", JSONObject().put("name", two).put("logo", ""))
        .put("date", "2026-12-17").put("time", "20:00:00").put("venue", "Ground").put("scores", "")
        .put("highlights_url", "").put("is_live", if (live) 1 else 0).put("noti_img", "")

    /**
     * One alternative stream; headers is a single string, and the value "null" is what the last
     * test expects to drop the stream_extras extra.
     */
    private fun source(id: Int, stream: String, title: String, headers: String) =
        JSONObject().put("id", id).put("stream", stream).put("title", title).put("headers", headers)

    @Before
    fun setUp() {
        TestServer.reset()
        TestServer.answer("api/news", "[]")
        // This country code is what the first test expects as country_restriction in the posted
        // form.
        Api.Constants.COUNTRY_CODE = "PK"
    }

    /** Opens the games of the first league as a tap on it in Home's grid does. */
    private fun gamesFromHome(): GamesActivity {
        // One league with id 7; the tap must carry that id into the games request.
        TestServer.answer("api/leagues", """[{"id":7,"icon":"files/pl.png","name":"Premier League"}]""")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val grid = home.findViewById<RecyclerView>(R.id.leaguesRecyclerView)
        waitFor { grid.adapter!!.itemCount == 1 }
        // Without measure and layout the RecyclerView creates no children, so getChildAt(0) would
        // be null.
        grid.measure(0, 0)
        grid.layout(0, 0, 1000, 1000)
        assertEquals("Premier League", grid.getChildAt(0).findViewById<TextView>(R.id.name).text.toString())
        grid.getChildAt(0).performClick()
        // Builds the games screen from the intent Home actually started, so the extras Home passes
        // are under test rather than hand-made ones.
        return Robolectric.buildActivity(GamesActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
    }

    private fun games(): GamesActivity =
        Robolectric.buildActivity(GamesActivity::class.java, Intent().putExtra("league_id", 7).putExtra("name", "Premier League")).setup().get()

    /**
     * Lays the list out in a 1000 by 2000 box so the adapter binds its rows, then returns the
     * attached row views in order.
     */
    private fun GamesActivity.rows(): List<View> {
        val list = findViewById<RecyclerView>(R.id.gamesRecyclerView)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Visibility of the Lottie loader, which the ad tests use to see whether both loads have
     * finished.
     */
    private fun GamesActivity.loading() = findViewById<LottieAnimationView>(R.id.loading).visibility

    @Test
    fun aLeagueTapOpensItsGamesAsRows() {
        TestServer.answer("api/gamesByLeagueId", JSONArray().put(game("Arsenal", "Chelsea", true)).put(game("Leeds", "Fulham", false)).toString())
        val games = gamesFromHome()
        waitFor { games.loading() == View.GONE }

        assertEquals("Premier League", games.findViewById<TextView>(R.id.toolbar_title).text.toString())
        // The games request is a form post whose fields must be the country code from setUp, the
        // package id and the tapped league's id as a string.
        val form = TestServer.request("api/gamesByLeagueId")!!.form
        assertEquals(mapOf("country_restriction" to "PK", "package_id" to "com.liveformula.awweeapp", "league_id" to "7"), form)
        // A live game is prefixed "(LIVE)"; the expected text for the finished game has two spaces
        // between the team names.
        assertEquals(listOf("(LIVE)Arsenal Chelsea", "Leeds  Fulham"), games.rows().map { it.findViewById<TextView>(R.id.name).text.toString() })

        // The toolbar's up item must finish the activity.
        games.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(games.isFinishing)
    }

    @Test
    fun anEmptyLeagueShowsTheEmptyState() {
        TestServer.answer("api/gamesByLeagueId", "[]")
        val games = games()
        waitFor { games.loading() == View.GONE }
        assertEquals(View.VISIBLE, games.findViewById<LinearLayout>(R.id.noDataLayout).visibility)
    }

    @Test
    fun aNetworkErrorHidesTheLoaderAndToasts() {
        // A 500 answer must both hide the loader and raise a toast, so the wait on the loader
        // comes before the toast check.
        TestServer.answer("api/gamesByLeagueId", "down", 500)
        val games = games()
        waitFor { games.loading() == View.GONE }
        assertEquals("Network error", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun gamesWaitForAFailedAdAndShowWithoutIt() {
        // With the ad on and DFP tried first, AD_LOADED is already true when setup returns, before
        // the games have arrived.
        Api.Constants.LIVE_GAME_AD_ENABLED = true
        Api.Constants.DFP_AS_PRIMARY = true
        TestServer.answer("api/gamesByLeagueId", JSONArray().put(game("Arsenal", "Chelsea", false)).toString())
        val games = games()
        assertTrue(games.AD_LOADED)
        // The loader hides only once GAMES_LOADED has joined the ad flag.
        waitFor { games.GAMES_LOADED }
        assertEquals(View.GONE, games.loading())
        assertEquals(1, games.rows().size)
    }

    @Test
    fun anAdThatFailsAfterTheGamesStillShowsThem() {
        Api.Constants.LIVE_GAME_AD_ENABLED = true
        // Here the games arrive first and the ad finishes later through the DFP fallback.
        Api.Constants.GAMES_DFP_FALLBACK = true
        TestServer.answer("api/gamesByLeagueId", JSONArray().put(game("Arsenal", "Chelsea", false)).toString())
        val games = games()
        waitFor { games.GAMES_LOADED }
        assertFalse(games.AD_LOADED)
        // The games alone are not enough: the loader stays visible until the ad flag is set as
        // well.
        assertEquals(View.VISIBLE, games.loading())
        waitFor { games.AD_LOADED }
        assertEquals(View.GONE, games.loading())
        assertEquals(1, games.rows().size)
    }

    @Test
    fun aGameTapOffersPrimaryThenEachSource() {
        TestServer.answer("api/gamesByLeagueId", JSONArray().put(game("Arsenal", "Chelsea", true, JSONArray()
            .put(source(11, "http://example.org/hd.m3u8", "HD", "X-Key: 11;Referer: http://example.org/"))
            .put(source(12, "https://example.org/watch", "Web", "null")))).toString())
        val games = games()
        waitFor { games.GAMES_LOADED }
        games.rows()[0].performClick()
        // Runs the posted work so the dialog transaction is committed before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        // With no interstitial enabled, the tap goes straight to the sources without the Loading
        // dialog.
        assertNull(games.supportFragmentManager.findFragmentByTag("Loading"))

        val dialog = games.supportFragmentManager.findFragmentByTag("Op") as SelectSourceDialog
        val buttons = dialog.requireView() as LinearLayout
        // Primary comes first, then each source in array order.
        assertEquals(listOf("Primary", "HD", "Web"), (0 until buttons.childCount).map { (buttons.getChildAt(it) as TextView).text.toString() })

        // The Web source goes out as an ACTION_VIEW intent with its address as data, unlike the HD
        // source below.
        buttons.getChildAt(2).performClick()
        val web = shadowOf(games).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://example.org/watch", web.dataString)
        // From here Robolectric makes startActivity throw when no activity resolves the intent,
        // and the screen must turn that into a toast.
        shadowOf(games.application).checkActivities(true)
        buttons.getChildAt(2).performClick()
        assertEquals("No app can open this stream", ShadowToast.getTextOfLatestToast())

        // The HD source opens PlayerActivity with the stream as data and its raw headers string as
        // stream_extras.
        buttons.getChildAt(1).performClick()
        val player = shadowOf(games).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        assertEquals("http://example.org/hd.m3u8", player.dataString)
        assertEquals("X-Key: 11;Referer: http://example.org/", player.getStringExtra("stream_extras"))
        // Starting the player also removes the sources dialog once its transaction runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(games.supportFragmentManager.findFragmentByTag("Op"))
    }

    @Test
    fun anInterstitialThatFailsWhileTheAppIsAwayOpensTheSourcesOnReturn() {
        TestServer.answer("api/gamesByLeagueId", JSONArray().put(game("Arsenal", "Chelsea", true)).toString())
        Api.Constants.NEWS_INTERSTITIAL_AD_ENABLED = true
        val controller = Robolectric.buildActivity(GamesActivity::class.java, Intent().putExtra("league_id", 7)).setup()
        val games = controller.get()
        waitFor { games.GAMES_LOADED }
        games.rows()[0].performClick()
        // The screen goes to the background right after the tap, while the interstitial is still
        // loading.
        controller.pause().stop()
        // One second of simulated time lets the interstitial fail while the activity is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // On return, the Loading dialog must be gone and the sources dialog shown in its place.
        controller.restart().resume()
        assertNull(games.supportFragmentManager.findFragmentByTag("Loading"))
        assertTrue(games.supportFragmentManager.findFragmentByTag("Op") is SelectSourceDialog)
    }

    @Test
    fun afterAFailedInterstitialASourceWithoutHeadersStartsThePlayerWithoutExtras() {
        TestServer.answer("api/gamesByLeagueId", JSONArray().put(game("Arsenal", "Chelsea", true, JSONArray()
            .put(source(11, "http://example.org/hd.m3u8", "HD", "null")))).toString())
        Api.Constants.NEWS_INTERSTITIAL_AD_ENABLED = true
        Api.Constants.FALLBACK_TO_DFP = true
        val games = games()
        waitFor { games.GAMES_LOADED }
        games.rows()[0].performClick()
        // Commits the Loading dialog now, so the type check sees it before the ad finishes.
        games.supportFragmentManager.executePendingTransactions()
        assertTrue(games.supportFragmentManager.findFragmentByTag("Loading") is LoadingAdDialog)
        waitFor { games.supportFragmentManager.findFragmentByTag("Op") != null }
        // The Loading dialog is removed before the sources are shown.
        assertNull(games.supportFragmentManager.findFragmentByTag("Loading"))
        val buttons = games.supportFragmentManager.findFragmentByTag("Op")!!.requireView() as LinearLayout
        // Child 1 is the HD source, since child 0 is Primary.
        buttons.getChildAt(1).performClick()
        // A headers string of "null" must leave out the stream_extras extra entirely.
        assertFalse(shadowOf(games).nextStartedActivity.hasExtra("stream_extras"))
    }
}
