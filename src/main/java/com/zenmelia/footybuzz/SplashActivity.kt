/*
 * Runs startup. It initializes networking, the Firebase topic subscription and Mobile Ads, then
 * looks up the device's public IP details to derive a country code. It posts that code to the
 * config endpoint and copies the returned ad units and flags into the shared Api.Constants fields
 * that HomeActivity reads. Every branch of the lookup callback calls getAppConfig, so the config
 * request goes out whether the lookup succeeds, throws or fails. Only a parsed config with no
 * blocking dialog moves on to HomeActivity. An expired-app or outdated-version response shows a
 * non-cancelable FootyDialog and stays here. A failed or unparsable config shows a toast and
 * finishes.
 */
package com.zenmelia.footybuzz

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.gms.ads.MobileAds
import com.google.firebase.messaging.FirebaseMessaging
import com.zenmelia.footybuzz.Fragments.FootyDialog
import com.zenmelia.footybuzz.Utils.Api
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.COUNTRY_CODE
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.DFP_AS_PRIMARY
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.FALLBACK_TO_DFP
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.GAMES_DFP_FALLBACK
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.HOME_AD_ENABLED
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.HOME_GAME_AD
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.HOME_GAME_AD_DFP
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.IN_REVIEW
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.LAUNCH_AD
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.LAUNCH_AD_DFP
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.LAUNCH_AD_ENABLED
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.LIVE_GAME_AD
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.LIVE_GAME_AD_DFP
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.LIVE_GAME_AD_ENABLED
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.NEWS_AD
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.NEWS_AD_DFP
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.NEWS_AD_ENABLED
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.NEWS_INTERSTITIAL_AD
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.NEWS_INTERSTITIAL_AD_DFP
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.NEWS_INTERSTITIAL_AD_ENABLED
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.PLAYER_AD
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.PLAYER_AD_DFP
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.PLAYER_AD_ENABLED
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.SHOW_ADS
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.START_APP_ENABLED
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK

import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections

import org.json.JSONObject

class SplashActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Runs before any StartApp init so no StartApp splash ad appears over this screen.
        // getAppConfig repeats the call after init.
        StartAppAd.disableSplash()
        AndroidNetworking.initialize(this)
        FirebaseMessaging.getInstance().subscribeToTopic("buzz_b_alerts")

        MobileAds.initialize(this)

        getIpInfo()
    }

    private fun getIpInfo(){
        // The footybuzz.lookup_url system property can override the lookup endpoint. Otherwise the
        // default shown here is used.
        AndroidNetworking.get(System.getProperty("footybuzz.lookup_url", "http://ip-api.com/json"))
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener{
                override fun onResponse(response: JSONObject?) {
                    try {
                        // response!! turns a null body into an exception. The catch below handles
                        // that like any parse failure and continues with whatever COUNTRY_CODE
                        // already held.
                        COUNTRY_CODE = response!!.getString("countryCode")
                        // The org match ignores case. A Google org sets GG and skips the VPN
                        // check, so GG wins over VPN.
                        if(response.getString("org").contains("Google", true)){
                            COUNTRY_CODE = "GG"
                        }else{
                            // Otherwise the geolocated code is replaced with VPN when a
                            // tunnel-like interface is up. For example, countryCode US with tun0
                            // up sends VPN to the config call.
                            if(vpn()){
                                COUNTRY_CODE = "VPN"
                            }
                        }

                        getAppConfig()
                    }catch (e: Exception){
                        getAppConfig()
                    }
                }

                override fun onError(anError: ANError?) {
                    getAppConfig()
                }
            })
    }

    public fun getAppConfig(){

        // With ads off, the code sent is PREMIUM, overriding whatever the lookup stored.
        if(!SHOW_ADS){
            COUNTRY_CODE = "PREMIUM"
        }

        // The country code goes as form field cc. Every key read below must be present, because a
        // missing key throws JSONException and the flow ends in onError.
        AndroidNetworking.post(Api.CONFIG)
            .addBodyParameter("cc", COUNTRY_CODE)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener{
                override fun onResponse(response: JSONObject?) {
                    try {

                        // Unit IDs come from the nested units object, while the enabled flags sit
                        // at the top level. Fields assigned before a failing key keep their new
                        // values even though the flow then goes to onError.
                        val ad_units = response!!.getJSONObject("units")


                        LAUNCH_AD_ENABLED = response.getBoolean("launch_ad_enabled")
                        LAUNCH_AD = ad_units.getString("launch_ad")
                        LAUNCH_AD_DFP = ad_units.getString("launch_ad_dfp")
                        LIVE_GAME_AD_ENABLED = response.getBoolean("live_games_ad_enabled")

                        LIVE_GAME_AD = ad_units.getString("live_games_ad")
                        LIVE_GAME_AD_DFP  = ad_units.getString("live_games_ad_dfp")

                        HOME_AD_ENABLED = response.getBoolean("home_ad_enabled")

                        HOME_GAME_AD = ad_units.getString("home_ad")
                        HOME_GAME_AD_DFP = ad_units.getString("home_ad_dfp")

                        NEWS_AD_ENABLED = response.getBoolean("news_ad_enabled")
                        NEWS_AD = ad_units.getString("news_ad")
                        NEWS_AD_DFP = ad_units.getString("news_ad_dfp")

                        NEWS_INTERSTITIAL_AD_ENABLED = response.getBoolean("news_interstitial_enabled")
                        NEWS_INTERSTITIAL_AD = ad_units.getString("news_interstitial")
                        NEWS_INTERSTITIAL_AD_DFP = ad_units.getString("news_interstitial_dfp")

                        PLAYER_AD_ENABLED = response.getBoolean("player_ad_enabled")
                        PLAYER_AD = ad_units.getString("player_ad")
                        PLAYER_AD_DFP = ad_units.getString("player_ad_dfp")

                        // HomeActivity passes IN_REVIEW to its pager adapter, so it must be set
                        // here before that activity starts.
                        IN_REVIEW = response.getBoolean("in_review")

                        FALLBACK_TO_DFP = response.getBoolean("dfp_fallback")
                        GAMES_DFP_FALLBACK = response.getBoolean("games_dfp_fallback")
                        DFP_AS_PRIMARY = response.getBoolean("dfp_enabled")
                        START_APP_ENABLED = response.getBoolean("startapp_enabled")

                        // Both branches init the SDK and disable its splash. Only the third
                        // argument follows START_APP_ENABLED.
                        if(START_APP_ENABLED) {
                            StartAppSDK.init(applicationContext, "YOUR_STARTAPP_APP_ID", true)
                            StartAppAd.disableSplash()
                        }else{
                            StartAppSDK.init(applicationContext, "YOUR_STARTAPP_APP_ID", false)
                            StartAppAd.disableSplash()
                        }

                        // Either blocking case clears proceed. Both checks always run, so when
                        // both apply, two dialogs open with the same tag.
                        var proceed = true

                        if(response.getBoolean("down_new_app")){

                            val new_app_url = response.getString("new_app_url")
                            val new_app_message = response.getString("new_app_message")

                            val footyDialog = FootyDialog()

                            val args = Bundle()
                            args.putString("title", "App Expired")
                            args.putString("body_text", new_app_message)
                            args.putString("action", new_app_url)

                            footyDialog.arguments = args
                            footyDialog.isCancelable = false
                            footyDialog.show(supportFragmentManager, "Dialog")

                            proceed = false
                        }

                        // Version code of this build
                        val version = 2
                        // The server value is compared with the build's own version. For example,
                        // version_code 3 exceeds 2, so the update dialog opens and startup stops;
                        // 2 or lower lets startup continue.
                        val app_version = response.getInt("version_code")

                        if(version < app_version){

                            val new_app_message = response.getString("update_message")


                            val footyDialog = FootyDialog()

                            val args = Bundle()
                            args.putString("title", "Update your app")
                            args.putString("body_text", new_app_message)
                            args.putString("action", "https://play.google.com/store/apps/details?id=$packageName")

                            footyDialog.arguments = args
                            footyDialog.isCancelable = false
                            footyDialog.show(supportFragmentManager, "Dialog")

                            proceed = false
                        }

                        // finish() takes the splash off the back stack, so Back from HomeActivity
                        // leaves the app instead of returning here.
                        if(proceed) {

                            val intent = Intent(this@SplashActivity, HomeActivity::class.java)
                            startActivity(intent)
                            finish()
                        }

                    }catch (e: Exception){
                        // Parse failures and null bodies are logged, then handled the same way as
                        // a network error.
                        Log.e("CONFIGApiParse", e.message.toString())
                        onError(null)
                    }
                }

                // Network and parse failures both end here: a short toast, then the activity
                // finishes without starting HomeActivity.
                override fun onError(anError: ANError?) {
                    Toast.makeText(this@SplashActivity, "Please check your internet connection", Toast.LENGTH_SHORT)
                        .show()
                    finish()
                }
            })
    }



    // Treats the app as behind a VPN when an up interface looks like a tunnel
    fun vpn() : Boolean{

        // Only a SocketException from listing interfaces is caught, and in that case the result is
        // false.
        try{
            var iface = ""
            // iface holds the name of the most recent up interface and is tested on every pass. A
            // down interface is therefore judged by the last up name seen before it.
            for (networkInterface: NetworkInterface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if(networkInterface.isUp){
                    iface = networkInterface.name
                }

                Log.d("DEBUG", "IFACE NAME: $iface")
                // These are substring matches, so names such as tun0 or ppp0 count. The first
                // match returns true at once.
                if (iface.contains("tun") || iface.contains("ppp") || iface.contains("pptp")) {
                    return true
                }
            }
        }catch (e: SocketException) {
            e.printStackTrace()
        }
        return false
    }


}
