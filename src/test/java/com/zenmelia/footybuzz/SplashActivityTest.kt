/*
 * Drives SplashActivity through its start-up against TestServer, which answers the country look-up
 * at "json" and the config at api/buzz1/config. The splash posts the chosen country as the form
 * field cc and stores the config into Api.Constants. After that it either opens HomeActivity,
 * shows a FootyDialog notice, or toasts and finishes. setUp answers the league and news lists with
 * empty arrays so that HomeActivity can load once it opens. noticeShown gathers the checks shared
 * by both notice tests and returns the dialog for further checks.
 */
package com.zenmelia.footybuzz

import android.content.Intent
import android.widget.ListView
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zenmelia.footybuzz.Fragments.FootyDialog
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Before
    fun setUp() {
        TestServer.reset()
        TestServer.answer("api/leagues", "[]")
        TestServer.answer("api/news", "[]")
    }

    private fun launch(): SplashActivity {
        return Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    }

    @Test
    fun launchPostsTheCountryStoresTheConfigAndOpensHome() {
        TestServer.answer("json", """{"countryCode":"DE","org":"Example Telecom"}""")
        // The unit map is copied from the default config and only launch_ad_dfp is changed, so
        // every other unit stays an empty string.
        TestServer.answer("api/buzz1/config", config(
            "launch_ad_enabled" to true, "dfp_enabled" to true, "in_review" to false,
            "units" to org.json.JSONObject(config()).getJSONObject("units").put("launch_ad_dfp", "unit-7")))
        val splash = launch()

        // The config request and the step to the next screen run off the main thread, so the test
        // polls until a start is recorded.
        waitFor { shadowOf(splash).peekNextStartedActivity() != null }
        // A detected VPN replaces the country code with "VPN", so the expected value depends on
        // the device state the splash sees.
        assertEquals(if (splash.vpn()) "VPN" else "DE", TestServer.request("api/buzz1/config")!!.form["cc"])
        assertTrue(Api.Constants.LAUNCH_AD_ENABLED)
        assertTrue(Api.Constants.DFP_AS_PRIMARY)
        assertEquals("unit-7", Api.Constants.LAUNCH_AD_DFP)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        // Starting HomeActivity from the recorded intent checks that the home screen loads against
        // the empty league and news answers.
        val home = Robolectric.buildActivity(HomeActivity::class.java, next).setup().get()
        assertEquals(2, home.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        assertEquals("Home", home.findViewById<TextView>(R.id.toolbar_title).text.toString())
        assertEquals(2, home.findViewById<BottomNavigationView>(R.id.tabLayout).menu.size())
        assertEquals(5, home.findViewById<ListView>(R.id.left_drawer).adapter.count)
        assertFalse(home.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(android.view.Gravity.START))
    }

    @Test
    fun aGoogleNetworkIsSentAsGG() {
        // The network name in this look-up answer is one the splash maps to the code "GG" in place
        // of the country.
        TestServer.answer("json", """{"countryCode":"US","org":"google llc"}""")
        TestServer.answer("api/buzz1/config", config())
        val splash = launch()
        waitFor { TestServer.request("api/buzz1/config") != null }
        assertEquals("GG", TestServer.request("api/buzz1/config")!!.form["cc"])
    }

    @Test
    fun aFailedLookUpStillAsksForTheConfig() {
        // No "json" answer is registered, so the look-up gets a 404, and the code set beforehand
        // is what the config request carries.
        Api.Constants.COUNTRY_CODE = "PK"
        TestServer.answer("api/buzz1/config", config())
        val splash = launch()
        waitFor { shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals("PK", TestServer.request("api/buzz1/config")!!.form["cc"])
    }

    @Test
    fun aFailedOrIncompleteConfigToastsAndFinishes() {
        TestServer.answer("json", """{"countryCode":"PK","org":"Example"}""")
        // Both a server error and a 200 answer missing in_review end the same way: a toast, a
        // finished splash and no next screen.
        for ((status, body) in listOf(500 to "down", 200 to org.json.JSONObject(config()).apply { remove("in_review") }.toString())) {
            TestServer.answer("api/buzz1/config", body, status)
            val splash = launch()
            waitFor { splash.isFinishing }
            assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(splash).peekNextStartedActivity())
        }
    }

    private fun noticeShown(vararg fields: Pair<String, Any>): FootyDialog {
        TestServer.answer("json", """{"countryCode":"PK","org":"Example"}""")
        TestServer.answer("api/buzz1/config", config(*fields))
        val splash = launch()
        // The dialog is committed through the fragment manager; the extra idle lets its view be
        // created before the test reads it.
        waitFor { splash.supportFragmentManager.findFragmentByTag("Dialog") != null }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shadowOf(splash).peekNextStartedActivity())
        assertFalse(splash.isFinishing)
        val dialog = splash.supportFragmentManager.findFragmentByTag("Dialog") as FootyDialog
        // The notice cannot be dismissed, so the user can leave only through its action.
        assertFalse(dialog.isCancelable)
        return dialog
    }

    @Test
    fun anExpiredAppShowsTheNoticeThatOpensTheNewApp() {
        // down_new_app set to true gives the expired notice, whose action opens new_app_url in a
        // VIEW intent.
        val dialog = noticeShown("down_new_app" to true, "new_app_url" to "https://example.org/new", "new_app_message" to "Moved")
        val view = dialog.requireView()
        assertEquals("App Expired", view.findViewById<TextView>(R.id.dialog_title).text.toString())
        assertEquals("Moved", view.findViewById<TextView>(R.id.dialog_body).text.toString())
        view.findViewById<TextView>(R.id.dialog_action).performClick()
        val opened = shadowOf(dialog.requireActivity()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.org/new", opened.dataString)
    }

    @Test
    fun aNewerVersionShowsTheUpdateNotice() {
        // A version_code of 3 is above the 2 that config() uses by default, which brings up the
        // update notice; its action opens the store page for this package.
        val dialog = noticeShown("version_code" to 3, "update_message" to "Please update")
        val view = dialog.requireView()
        assertEquals("Update your app", view.findViewById<TextView>(R.id.dialog_title).text.toString())
        assertEquals("Please update", view.findViewById<TextView>(R.id.dialog_body).text.toString())
        view.findViewById<TextView>(R.id.dialog_action).performClick()
        assertEquals("https://play.google.com/store/apps/details?id=com.zenmelia.footybuzz",
            shadowOf(dialog.requireActivity()).nextStartedActivity.dataString)
    }
}
