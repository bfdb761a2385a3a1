/*
 * Shows the games of one league, chosen by the league id and name passed in the intent, in a list
 * that may carry one native ad at its head. onCreate sets up the toolbar and list, starts the
 * games request, then shows a StartApp ad, starts loading a Google or Facebook native ad, or skips
 * ads. The games response and the ad callbacks can arrive in either order, and each one sets its
 * own flag, GAMES_LOADED or AD_LOADED. Whichever of the two completes last hides the loading
 * animation, shows the empty view if needed and refreshes the adapter. Games are appended to mList
 * while an ad goes in at index 0, so the ad stays first whatever the arrival order.
 */
package com.zenmelia.footybuzz

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.NativeAdListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.zenmelia.footybuzz.Adapters.GamesAdapter
import com.zenmelia.footybuzz.Models.Game
import com.zenmelia.footybuzz.Models.Source
import com.zenmelia.footybuzz.Utils.Api
import com.zenmelia.footybuzz.Widgets.GoogleRegularTextView
import com.startapp.sdk.adsbase.StartAppAd

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.TimeZone

import org.json.JSONArray

class GamesActivity : AppCompatActivity() {


    /**
     * Set true once the ad has finished loading or failed for good. It is also set right away when
     * StartApp is used or no ad is to be loaded, so the list then waits only for the games.
     */
    var AD_LOADED: Boolean = false
    /**
     * Set true only after a games response has been parsed. A network error leaves it false, so a
     * later ad callback will not refresh the list.
     */
    var GAMES_LOADED: Boolean = false

    /**
     * Backing list handed to GamesAdapter, so it holds mixed items: Game objects in response order
     * and possibly a native ad from either SDK at index 0. Both the games listener and the ad
     * callbacks write to it.
     */
    val mList:ArrayList<Any> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window out of screenshots and shows it blank in the recent-apps
        // view.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        setContentView(R.layout.activity_games)
        setSupportActionBar(findViewById(R.id.toolbar))

        val upArrow = ResourcesCompat.getDrawable(resources, R.drawable.ic_baseline_arrow_back_24, null)
        supportActionBar?.setHomeAsUpIndicator(upArrow)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        // The title comes from the "name" extra. The action bar's own title is blanked above, so
        // only this view shows it.
        findViewById<GoogleRegularTextView>(R.id.toolbar_title).setText(intent.getStringExtra("name"))

        findViewById<RecyclerView>(R.id.gamesRecyclerView).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // The adapter keeps a reference to mList, so later adds only need notifyDataSetChanged,
        // not a new adapter.
        findViewById<RecyclerView>(R.id.gamesRecyclerView).adapter = GamesAdapter(mList, this)

        // The request starts before any ad load, and both finish in callbacks, so either may
        // complete first.
        fetchGames()

        // StartApp's ad is shown on its own and never enters the list, so AD_LOADED is set at once
        // and only the games gate the list. With ads off, the last else branch does the same.
        if(Api.Constants.START_APP_ENABLED) {
            StartAppAd.showAd(this)
            AD_LOADED = true
        }
        else if(Api.Constants.SHOW_ADS && Api.Constants.LIVE_GAME_AD_ENABLED){
            // DFP_AS_PRIMARY picks Google's loader. Otherwise Facebook is tried first and may fall
            // back to Google in its error callback.
            if(Api.Constants.DFP_AS_PRIMARY)
                loadDFPAd()
            else
                loadNativeAd()
        }
        else AD_LOADED = true
    }

    /**
     * Posts the country code, a fixed package id and the league id, then turns each element of the
     * returned JSON array into a Game. The league id defaults to 3 when the intent lacks it.
     */
    private fun fetchGames() {

        AndroidNetworking.post(Api.GAME_BY_LEAGUE_ID)
            .addBodyParameter("country_restriction", Api.Constants.COUNTRY_CODE)
            .addBodyParameter("package_id", "com.liveformula.awweeapp")
            .addBodyParameter("league_id", intent.getIntExtra("league_id",3).toString())
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONArray(object : JSONArrayRequestListener {
                override fun onResponse(response: JSONArray) {
                    val count = response.length()
                    if(count > 0) {
                        var i = 0
                    while (i < count) {
                        val game_data = response.getJSONObject(i)
                        // Each game's source list starts with its channel stream under the id
                        // "pri" and the title "Primary". The entries of "sources" follow in array
                        // order, so index 0 is always the primary source.
                        val sourceList = ArrayList<Source>()

                        val sources = game_data.getJSONArray("sources")
                        val primary = game_data.getJSONObject("channel").getString("stream")
                        val headers = game_data.getString("primary_headers")
                        val defaultSrc = Source("pri", primary, "Primary", headers)
                        sourceList.add(defaultSrc)

                        val len = sources.length()
                        if(len > 0) {
                            var j = 0
                            while (j < len) {
                                val source = sources.getJSONObject(j)
                                val _id = source.getInt("id").toString()
                                val stream = source.getString("stream")
                                val title = source.getString("title")
                                val headers = source.getString("headers")
                                val src = Source(_id, stream, title, headers)
                                sourceList.add(src)
                                j++
                            }
                        }
                        // The league, team_one and team_two objects are looked up again for each
                        // field. The name and the icon or logo come from the same nested object.
                        val league = game_data.getJSONObject("league").getString("name")
                        val league_logo = game_data.getJSONObject("league").getString("icon")
                        val team_one = game_data.getJSONObject("team_one").getString("name")
                        val team_two = game_data.getJSONObject("team_two").getString("name")
                        val team_one_logo = game_data.getJSONObject("team_one").getString("logo")
                        val team_two_logo = game_data.getJSONObject("team_two").getString("logo")
                        // The separate date and time strings are joined with a space to match the
                        // "yyyy-MM-dd HH:mm:ss" pattern in localDateTime.
                        val start_time = localDateTime(game_data.getString("date") + " " + game_data.getString("time"))
                        val venue = game_data.getString("venue")
                        val scores = game_data.getString("scores")
                        val highlight_url = game_data.getString("highlights_url")
                        // Only the integer 1 counts as live. Zero or any other value gives false.
                        val is_live = game_data.getInt("is_live") == 1
                        val noti_img = game_data.getString("noti_img")

                        val game = Game(league, league_logo, team_one, team_two, team_one_logo, team_two_logo, start_time, venue, scores, highlight_url, sourceList, is_live, noti_img)
                        mList.add(game)

                        i++
                        }
                    }

                    GAMES_LOADED = true
                    // The spinner is hidden only once the ad side has also finished; otherwise the
                    // ad callback does this step later. The empty view keys off the raw response
                    // length, so an empty array shows it even if an ad already sits in mList.
                    if(AD_LOADED){
                        findViewById<LottieAnimationView>(R.id.loading)?.cancelAnimation()
                        findViewById<LottieAnimationView>(R.id.loading)?.visibility = View.GONE
                        if(response.length() == 0)
                            findViewById<LinearLayout>(R.id.noDataLayout)?.visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.gamesRecyclerView)?.adapter?.notifyDataSetChanged()
                    }
                }
                // On failure the spinner is hidden and a toast is shown, but GAMES_LOADED stays
                // false and mList is left as it was.
                override fun onError(error: ANError) {
                    findViewById<LottieAnimationView>(R.id.loading)?.cancelAnimation()
                    findViewById<LottieAnimationView>(R.id.loading)?.visibility = View.GONE
                    Toast.makeText(this@GamesActivity, "Network error", Toast.LENGTH_SHORT).show()
                }
            })

    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" string as Asia/Karachi time (UTC+5) and returns epoch
     * milliseconds. For example, 20:00:00 there maps to 15:00:00 UTC on the same day. Any failure,
     * such as text that does not fit the pattern, is swallowed and 0 is returned.
     */
    fun localDateTime(serverDate: String): Long {
        val simpleDateFormat: SimpleDateFormat
        var dateTime: Long = 0
        try {
            simpleDateFormat =
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            simpleDateFormat.timeZone = TimeZone.getTimeZone("Asia/Karachi")
            val date = simpleDateFormat.parse(serverDate)
            dateTime = date.time
        } catch (ignored: Exception) {
        }

        return dateTime
    }

    /**
     * Loads a Google native ad for LIVE_GAME_AD_DFP. Success and failure both set AD_LOADED, but
     * only success adds the ad to mList. When the ad unit id contains the digit run shown, an
     * AdManagerAdRequest is sent; otherwise a plain AdRequest is sent.
     */
    internal fun loadDFPAd() {
        val builder = AdLoader.Builder(this, Api.Constants.LIVE_GAME_AD_DFP)
        // The ad goes to the top of the list. If the games are not in yet, their response shows it.
        builder.forNativeAd { ad : NativeAd ->
            AD_LOADED = true
            if(GAMES_LOADED){
                findViewById<LottieAnimationView>(R.id.loading)?.cancelAnimation()
                findViewById<LottieAnimationView>(R.id.loading)?.visibility = View.GONE
                // The empty check runs before the ad is inserted, so it reflects the games alone.
                if(mList.size == 0)
                    findViewById<LinearLayout>(R.id.noDataLayout)?.visibility = View.VISIBLE
                mList.add(0, ad)
                findViewById<RecyclerView>(R.id.gamesRecyclerView)?.adapter?.notifyDataSetChanged()
            }
            else mList.add(0, ad)
        }.withAdListener(object : AdListener() {
            // A failed load still marks the ad side done, so the spinner does not hold the list
            // back.
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                AD_LOADED = true
                if(GAMES_LOADED){
                    findViewById<LottieAnimationView>(R.id.loading)?.cancelAnimation()
                    findViewById<LottieAnimationView>(R.id.loading)?.visibility = View.GONE
                    if(mList.size == 0)
                        findViewById<LinearLayout>(R.id.noDataLayout)?.visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.gamesRecyclerView)?.adapter?.notifyDataSetChanged()
                }
            }
        }).build().loadAd(
            if(Api.Constants.LIVE_GAME_AD_DFP.contains("102329837")) AdManagerAdRequest.Builder().build()
            else AdRequest.Builder().build()
        )
    }

    /**
     * Loads a Facebook native ad for LIVE_GAME_AD and mirrors loadDFPAd: success puts the ad at
     * index 0, and an error marks the ad side done. When GAMES_DFP_FALLBACK is set, an error
     * instead hands the slot to loadDFPAd, which then sets AD_LOADED from its own callbacks.
     */
    private fun loadNativeAd() {
        // Instantiate a NativeAd object.
        val nativeAd = com.facebook.ads.NativeAd(this, Api.Constants.LIVE_GAME_AD)
        nativeAd.loadAd(
            nativeAd.buildLoadAdConfig()
                .withAdListener(object : NativeAdListener {
                    override fun onMediaDownloaded(ad: Ad) {
                    }
                    override fun onError(ad: Ad, adError: AdError) {
                        // AD_LOADED is left false here. The Google loader's callbacks set it, so
                        // the list keeps waiting for that second attempt.
                        if(Api.Constants.GAMES_DFP_FALLBACK) {
                            loadDFPAd()
                        } else {
                            AD_LOADED = true
                            if(GAMES_LOADED){
                                findViewById<LottieAnimationView>(R.id.loading)?.cancelAnimation()
                                findViewById<LottieAnimationView>(R.id.loading)?.visibility = View.GONE
                                if(mList.size == 0)
                                    findViewById<LinearLayout>(R.id.noDataLayout)?.visibility = View.VISIBLE
                                findViewById<RecyclerView>(R.id.gamesRecyclerView)?.adapter?.notifyDataSetChanged()
                            }
                        }
                    }
                    override fun onAdLoaded(ad: Ad) {
                        // A callback for another ad object, or one arriving while the activity is
                        // finishing, is ignored, and AD_LOADED then stays false.
                        if (nativeAd != ad || isFinishing) {
                            return
                        }
                        else {
                            AD_LOADED = true
                            if(GAMES_LOADED){
                                findViewById<LottieAnimationView>(R.id.loading)?.cancelAnimation()
                                findViewById<LottieAnimationView>(R.id.loading)?.visibility = View.GONE
                                if(mList.size == 0)
                                    findViewById<LinearLayout>(R.id.noDataLayout)?.visibility = View.VISIBLE
                                mList.add(0, nativeAd)
                                findViewById<RecyclerView>(R.id.gamesRecyclerView)?.adapter?.notifyDataSetChanged()
                            }
                            else mList.add(0, nativeAd)
                        }
                    }
                    override fun onAdClicked(ad: Ad) {
                    }
                    override fun onLoggingImpression(ad: Ad) {
                        // Native ad impression
                    }
                })
                .build()
        )
    }

    //Action Bar Back Navigation
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu item finishes the activity, not just the up arrow, since the item id is not
        // checked.
        finish()
        return super.onOptionsItemSelected(item)
    }
}
