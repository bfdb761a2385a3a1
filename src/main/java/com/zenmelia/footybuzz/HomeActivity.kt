/*
 * Sets up the main screen: a ViewPager of fragments, a bottom navigation bar, a custom toolbar
 * title and a left navigation drawer, and may then show one launch interstitial. Bottom-bar taps
 * move the pager through onNavigationItemSelected. Page swipes come back through onPageSelected,
 * which updates the title and the checked tab, so the two stay in step either way. Drawer rows
 * reach onNavItemSelected through mItemsClickListener, which must exist before setUpDrawer runs.
 * Whether an ad shows, and from which network, depends on the shared Api.Constants flags that
 * SplashActivity fills from the server config before it starts this activity.
 */
package com.zenmelia.footybuzz

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ListView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAdListener
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zenmelia.footybuzz.Adapters.NavigationDrawerAdapter
import com.zenmelia.footybuzz.Adapters.ViewPagerAdapter
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.DFP_AS_PRIMARY
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.FALLBACK_TO_DFP
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.IN_REVIEW
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.LAUNCH_AD
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.LAUNCH_AD_DFP
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.LAUNCH_AD_ENABLED
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.SHOW_ADS
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.START_APP_ENABLED
import com.zenmelia.footybuzz.Widgets.GoogleRegularTextView
import com.startapp.sdk.adsbase.StartAppAd

class HomeActivity: AppCompatActivity(), BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Nullable because it is only built partway through onCreate. setUpDrawer dereferences it with
     * !!, so it must be assigned before that call.
     */
    var mItemsClickListener : AdapterView.OnItemClickListener? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // FLAG_SECURE makes the system block screenshots of this window and show it blank in the
        // recents screen and on non-secure displays.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE)

        setContentView(R.layout.activity_home)
        setSupportActionBar(findViewById(R.id.toolbar))

        // IN_REVIEW is a Boolean passed by value when the adapter is built, so a later change to
        // the flag does not affect this adapter.
        findViewById<ViewPager>(R.id.viewPager).setAdapter(ViewPagerAdapter(supportFragmentManager, IN_REVIEW))

        val toggle = ActionBarDrawerToggle(
            this, findViewById(R.id.drawer_layout),
            findViewById(R.id.toolbar), R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )

        val tabLayout = findViewById<BottomNavigationView>(R.id.tabLayout)
        tabLayout.setOnNavigationItemSelectedListener(this)

        val toggleImg = ResourcesCompat.getDrawable(resources, R.drawable.ic_menu, null)

        // With the drawer indicator disabled, the custom menu icon takes the up-indicator slot and
        // a toolbar navigation click no longer toggles the drawer by itself. The listener below
        // opens or closes it by hand.
        toggle.isDrawerIndicatorEnabled = false
        toggle.setHomeAsUpIndicator(toggleImg)
        toggle.setToolbarNavigationClickListener {
            if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerVisible(GravityCompat.START)) {
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
            } else {
                findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
            }
        }
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)

        // Only the position is used. onNavItemSelected numbers rows from 1, so position 0 changes
        // no title but still closes the drawer.
        mItemsClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            onNavItemSelected(position)
        }

        // Called after the drawer listener is attached, so the indicator matches the drawer's
        // current open or closed state.
        toggle.syncState()
        // The built-in action bar title is blanked so that only the custom toolbar_title view
        // shows text.
        title = ""
        findViewById<GoogleRegularTextView>(R.id.toolbar_title).text = "Home"
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)

        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            // Pages other than 0 and 1 leave both the title and the checked tab unchanged.
            override fun onPageSelected(position: Int) {
                when(position){
                    0 -> {
                        findViewById<GoogleRegularTextView>(R.id.toolbar_title).text = "Home"
                        findViewById<BottomNavigationView>(R.id.tabLayout).menu.findItem(R.id.home).isChecked = true
                    }
                    1 -> {
                        findViewById<GoogleRegularTextView>(R.id.toolbar_title).text = "News"
                        findViewById<BottomNavigationView>(R.id.tabLayout).menu.findItem(R.id.news).isChecked = true
                    }
                }
            }

        })

        setUpDrawer()

        // StartApp takes priority when enabled. Otherwise LAUNCH_AD_ENABLED and SHOW_ADS must both
        // be true, and DFP_AS_PRIMARY picks Ad Manager directly over the Facebook interstitial.
        // For example, with DFP_AS_PRIMARY false and FALLBACK_TO_DFP true, the Facebook ad loads
        // first and any error calls loadDFPInterstitial.
        if(START_APP_ENABLED){
            StartAppAd.showAd(this)
        }else{
           if (LAUNCH_AD_ENABLED) {
               if(SHOW_ADS){
                   if(!DFP_AS_PRIMARY){
                       val interstitialAd =
                           com.facebook.ads.InterstitialAd(this@HomeActivity, LAUNCH_AD)
                       val adListener: InterstitialAdListener = object : InterstitialAdListener {
                           override fun onInterstitialDisplayed(ad: Ad?) {

                           }

                           override fun onInterstitialDismissed(ad: Ad?) {

                           }

                           // If FALLBACK_TO_DFP is false, a failed load simply shows nothing.
                           override fun onError(ad: Ad?, adError: AdError) {
                               if(FALLBACK_TO_DFP){
                                   loadDFPInterstitial()
                               }
                           }

                           override fun onAdLoaded(ad: Ad?) {
                               // The ad is shown as soon as it loads, covering the home screen at
                               // launch without any user action.
                               interstitialAd.show()
                           }

                           override fun onAdClicked(ad: Ad?) {

                           }

                           override fun onLoggingImpression(ad: Ad?) {

                           }
                       }

                       val loadAdConfig =
                           interstitialAd.buildLoadAdConfig().withAdListener(adListener).build()

                       interstitialAd.loadAd(loadAdConfig)
                   }else{
                       loadDFPInterstitial()
                   }
               }
            }
        }
    }

    /**
     * Loads an Ad Manager interstitial for LAUNCH_AD_DFP and shows it over this activity as soon
     * as it loads. The empty full-screen callback ignores show and dismiss events, and a load
     * failure is dropped silently.
     */
    fun loadDFPInterstitial() {
        val adManagerAdRequest = AdManagerAdRequest.Builder().build()

        AdManagerInterstitialAd.load(this, LAUNCH_AD_DFP, adManagerAdRequest,
            object : AdManagerInterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
                    interstitialAd.fullScreenContentCallback = object : FullScreenContentCallback() {}
                    interstitialAd.show(this@HomeActivity)
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {}
            })
    }

    /**
     * Positions 1, 2 and 4 only change the toolbar title. Position 3 starts an ACTION_SEND intent
     * carrying a fixed text/plain message. Every position, including unknown ones, ends by closing
     * the drawer.
     */
    public fun onNavItemSelected(position: Int) {
        when(position){
            1 -> {
                findViewById<GoogleRegularTextView>(R.id.toolbar_title).text = "Home"
            }
            2 -> {
                findViewById<GoogleRegularTextView>(R.id.toolbar_title).text = "Other Apps"
            }
            3 -> {
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.putExtra(Intent.EXTRA_TEXT, "I'm enjoying this amazing Football App. Pleas check it out here: https://play.google.com/store/apps/details?id=com.liveformula.awweeapp")
                shareIntent.type = "text/plain"
                startActivity(shareIntent)
            }
            4 -> {
                findViewById<GoogleRegularTextView>(R.id.toolbar_title).text = "About"
            }
        }
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
    }

    /**
     * The adapter receives mItemsClickListener through !!, so calling this before the listener is
     * assigned throws NullPointerException. The same listener is also set on the ListView itself.
     */
    private fun setUpDrawer() {
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START)
        val adapter = NavigationDrawerAdapter(this, R.layout.navigation_item, mItemsClickListener!!)
        findViewById<ListView>(R.id.left_drawer).setAdapter(adapter)
        findViewById<ListView>(R.id.left_drawer).setOnItemClickListener(mItemsClickListener)
    }

    /**
     * The dialog uses a custom layout and cannot be cancelled by back or outside taps, so only the
     * OKAY button dismisses it.
     */
    public fun showTarlaDialog(){
        MaterialAlertDialogBuilder(this, R.style.Theme_FootyBuzz_Dialog)
            .setView(R.layout.request_dialog_layout)
            .setPositiveButton("OKAY"){
                di, i ->
                di?.dismiss()
            }.setCancelable(false)
            .show()
    }

    /**
     * When StartApp is enabled it sees the back press first. The default handling then runs in
     * every case.
     */
    override fun onBackPressed() {
        if(START_APP_ENABLED){
            StartAppAd.onBackPressed(this)
        }
        super.onBackPressed()
    }

    /**
     * Returns true only for the two known items, so the bottom bar marks them selected; any other
     * item returns false. Moving the pager also fires onPageSelected, which may set the title and
     * tab again.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        var result = false
        when (item.itemId) {
            R.id.home -> {
                findViewById<GoogleRegularTextView>(R.id.toolbar_title).text = "Home"
                findViewById<ViewPager>(R.id.viewPager).setCurrentItem(0, true)
                result = true
            }
            R.id.news -> {
                findViewById<GoogleRegularTextView>(R.id.toolbar_title).text = "News"
                findViewById<ViewPager>(R.id.viewPager).setCurrentItem(2, true)
                result = true
            }
        }


        return result
    }
}
