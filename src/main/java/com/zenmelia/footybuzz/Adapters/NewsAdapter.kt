/*
 * Shows news articles in a RecyclerView and opens an article's url in a Custom Tab when its row is
 * tapped, optionally after loading an interstitial ad. A tap shows a LoadingAdDialog in the
 * fragment's child fragment manager and hands it to showAd, which picks the ad source from the
 * Api.Constants flags. Each load callback dismisses that dialog and then opens the url.
 * dismissWithExceptionHandling lets the dialog be dismissed more than once, which happens when a
 * failed com.facebook.ads load falls back to loadDFP.
 */
package com.zenmelia.footybuzz.Adapters

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.zenmelia.footybuzz.Fragments.LoadingAdDialog
import com.zenmelia.footybuzz.Models.NewsAr
import com.zenmelia.footybuzz.R
import com.zenmelia.footybuzz.Utils.Api

import java.util.ArrayList

/**
 * Declare a class that extends RecyclerView.Adapter to implement the NewsViewHolder widget
 */
class NewsAdapter(val fragment: Fragment, val list: ArrayList<NewsAr>) : RecyclerView.Adapter<NewsAdapter.NewsViewHolder>() {

    /**
     * Declare a view class to set the values to widget
     */
    class NewsViewHolder(view: View): RecyclerView.ViewHolder(view){
        val title: TextView
        val source: TextView
        val time: TextView
        val image: ImageView
        init{
            title = view.findViewById(R.id.newsTitle)
            source = view.findViewById(R.id.newsSource)
            time = view.findViewById(R.id.newsTime)
            image = view.findViewById(R.id.newsImage)
        }
    }

    /**
     * This override method used to build the each list item of UI.
     * Add the list news widget and returns the list
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.news_list_item, parent, false)
        return NewsViewHolder(view)
    }

    /**
     * This override method used to set values or perform actions to each list items
     */
    override fun onBindViewHolder(holder: NewsViewHolder, position: Int) {
        val item = list[position]
        holder.title.text = item.title
        holder.time.text = item.updatedAt
        holder.source.text = item.source
        if(item.image.startsWith("http://") || item.image.startsWith("https://")){
            Glide.with(holder.itemView).load(item.image).into(holder.image)
        }else{
            Glide.with(holder.itemView).load("http://" + item.image).into(holder.image)
        }

        //Open to custom newstab
        holder.itemView.setOnClickListener {
            val url = item.url
            val dialog = LoadingAdDialog()
            dialog.show(fragment.childFragmentManager, "Loading")
            showAd(fragment, dialog, url)
        }
    }

    /**
     * When NEWS_INTERSTITIAL_AD_ENABLED and SHOW_ADS are both true, DFP_AS_PRIMARY chooses between
     * the com.facebook.ads interstitial for the PLAYER_AD placement and loadDFP. When either flag
     * is false, no ad is loaded and the url opens at once. The fragment must still be attached
     * when these callbacks run, because fragment.context!! throws otherwise.
     */
    fun showAd(fragment: Fragment, loadingAdDialog: LoadingAdDialog, url: String){
        if(Api.Constants.NEWS_INTERSTITIAL_AD_ENABLED && Api.Constants.SHOW_ADS){
            if(!Api.Constants.DFP_AS_PRIMARY) {
                val interstitialAd = InterstitialAd(fragment.context, Api.Constants.PLAYER_AD)
                val listener: InterstitialAdListener = object : InterstitialAdListener {
                    override fun onInterstitialDisplayed(ad: Ad?) {
                        // Interstitial ad displayed callback
                    }

                    override fun onInterstitialDismissed(ad: Ad?) {
                        // Interstitial dismissed callback
                    }

                    override fun onError(ad: Ad?, adError: AdError) {
                        // On fallback the dialog is dismissed here and again inside loadDFP; both
                        // calls go through dismissWithExceptionHandling, so any exception from the
                        // second one is caught.
                        dismissWithExceptionHandling(loadingAdDialog)

                        //Load DFP
                        if(Api.Constants.FALLBACK_TO_DFP){
                            loadDFP(fragment, loadingAdDialog, url)
                        }else{
                            val builder = CustomTabsIntent.Builder()
                            val customTabsIntent = builder.build()
                            // Without fallback, a failed load still opens the article, so the tap
                            // always ends at the url.
                            customTabsIntent.launchUrl(fragment.context!!, Uri.parse(url))
                        }

                    }

                    override fun onAdLoaded(ad: Ad?) {
                        // The url is opened first, and show is then called on the loaded ad.
                        dismissWithExceptionHandling(loadingAdDialog)

                        val builder = CustomTabsIntent.Builder()
                        val customTabsIntent = builder.build()
                        customTabsIntent.launchUrl(fragment.context!!, Uri.parse(url))
                        interstitialAd.show()
                    }

                    override fun onAdClicked(ad: Ad?) {
                        // Ad clicked callback
                    }

                    override fun onLoggingImpression(ad: Ad?) {
                        // Ad impression logged callback
                    }
                }
                interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(listener).build())
            }else{
                loadDFP(fragment, loadingAdDialog, url)
            }
        }else{
            dismissWithExceptionHandling(loadingAdDialog)
            val builder = CustomTabsIntent.Builder()
            val customTabsIntent = builder.build()
            customTabsIntent.launchUrl(fragment.context!!, Uri.parse(url))
        }
    }

    /**
     * Loads an Ad Manager interstitial for NEWS_INTERSTITIAL_AD_DFP. Whether it loads or fails,
     * the dialog is dismissed and the url opens, and only a loaded ad is shown. Showing goes
     * through requireActivity(), which throws if the fragment has no activity at that point.
     */
    private fun loadDFP(fragment: Fragment, loadingAdDialog: LoadingAdDialog, url: String) {
        val adRequest = AdManagerAdRequest.Builder().build()
        AdManagerInterstitialAd.load(fragment.context!!, Api.Constants.NEWS_INTERSTITIAL_AD_DFP, adRequest, object : AdManagerInterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
                        dismissWithExceptionHandling(loadingAdDialog)

                        val builder = CustomTabsIntent.Builder()
                        val customTabsIntent = builder.build()
                        customTabsIntent.launchUrl(fragment.context!!, Uri.parse(url))
                        interstitialAd.show(fragment.requireActivity())
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        // Handle the error.
                        dismissWithExceptionHandling(loadingAdDialog)
                        val builder = CustomTabsIntent.Builder()
                        val customTabsIntent = builder.build()
                        customTabsIntent.launchUrl(fragment.context!!, Uri.parse(url))
                    }
                })
    }

    /**
     * Accepts null and swallows every exception from dismiss, including the NullPointerException
     * that dialog!! raises on null, so callers can dismiss without checking the dialog's state
     * first.
     */
    fun dismissWithExceptionHandling(dialog: DialogFragment?){
        try {
            dialog!!.dismiss()
        }catch (e: Exception){}
    }

    /**
     * This override method to get no of list items
     */
    override fun getItemCount(): Int {
        return list.size
    }
}
