/*
 * Shows a vertical list of news items fetched as a JSON array, plus one optional native ad card in
 * R.id.adContainer. onViewCreated sets up the RecyclerView, starts fetchNews and then uses
 * constant flags to choose an ad path. The path is either a Google Ad Manager native ad
 * (loadDFPAd) or a Facebook Audience Network native ad (loadNativeAd), and the Facebook path can
 * fall back to loadDFPAd when it errors. Both ad paths build a card into adContainer, and the
 * container is hidden when ads are off or loading fails. Network and ad results arrive
 * asynchronously, so their callbacks reach views through `view?` or check isAdded and isVisible
 * first.
 */
package com.zenmelia.footybuzz.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.zenmelia.footybuzz.Adapters.NewsAdapter
import com.zenmelia.footybuzz.Models.NewsAr
import com.zenmelia.footybuzz.R
import com.zenmelia.footybuzz.Utils.Api
import com.zenmelia.footybuzz.Widgets.GoogleBoldTextView
import com.zenmelia.footybuzz.Widgets.GoogleRegularTextView

import java.text.SimpleDateFormat
import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject
import org.ocpsoft.prettytime.PrettyTime

class NewsFragment : Fragment() {

    /**
     * Each successful response replaces the items here, so a fetch for a recreated view does not
     * repeat them.
     */
    val list = ArrayList<NewsAr>()

    /**
     * Inflates fragment_news without attaching it to the container, because the Fragment adds the
     * returned view itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_news, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // The layout manager is set here, before fetchNews assigns an adapter, so the list can lay
        // out its rows once data arrives.
        view.findViewById<RecyclerView>(R.id.newsRecyclerView).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // requireView() returns the same view passed in, since the fragment's view is already set
        // when onViewCreated runs. Turning off nested scrolling stops the list from passing its
        // scrolls to a nested-scrolling parent.
        requireView().findViewById<RecyclerView>(R.id.newsRecyclerView).isNestedScrollingEnabled = false

        // The news request and the ad load both run asynchronously, so either result may arrive
        // first.
        fetchNews()

        // Example: with SHOW_ADS and NEWS_AD_ENABLED true and DFP_AS_PRIMARY false, loadNativeAd
        // runs. If it then errors while FALLBACK_TO_DFP is true, loadDFPAd runs next.
        if (Api.Constants.SHOW_ADS && Api.Constants.NEWS_AD_ENABLED) {
            if (Api.Constants.DFP_AS_PRIMARY) {
                loadDFPAd()
            } else {
                loadNativeAd()
            }
        } else {
            view.findViewById<View>(R.id.adContainer).visibility = View.GONE
        }

    }

    private fun fetchNews() {
        // A GET request tagged "News" whose body is parsed as a JSON array. The tag lets
        // AndroidNetworking requests be cancelled as a group.
        AndroidNetworking.get(Api.NEWS)
            .setTag("News")
            .build()
            .getAsJSONArray(object : JSONArrayRequestListener {
                override fun onResponse(response: JSONArray) {
                    // The response can arrive after onDestroyView, when view is null. The list is
                    // still rebuilt then, but no adapter is set.
                    view?.findViewById<LottieAnimationView?>(R.id.loading)?.visibility = View.GONE
                    list.clear()
                    val prettyTime = PrettyTime()
                    // Guarded by size > 0, so an empty array leaves an empty list. Each element is
                    // read as an object with string keys title, image, source, url and updated_at.
                    var i = 0
                    val size: Int = response.length()
                    if (size > 0) {
                        do {
                            val jsonObject: JSONObject = response.getJSONObject(i)
                            // updated_at is parsed with "yyyy-MM-dd HH:mm:ss" and PrettyTime turns
                            // it into relative text such as "2 hours ago".
                            list.add(
                                NewsAr(
                                    jsonObject.getString("title"),
                                    jsonObject.getString("image"),
                                    jsonObject.getString("source"),
                                    jsonObject.getString("url"),
                                    prettyTime.format(
                                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(
                                            jsonObject.getString("updated_at")
                                        )
                                    )
                                )
                            )
                            i++
                        } while (i < size)
                    }
                    // A new NewsAdapter is created for each response and given this fragment and
                    // the shared list.
                    view?.findViewById<RecyclerView>(R.id.newsRecyclerView)?.adapter = NewsAdapter(this@NewsFragment, list)
                }

                // On failure only the loading animation is hidden. The list and any previous
                // adapter stay as they were.
                override fun onError(anError: ANError?) {
                    view?.findViewById<LottieAnimationView?>(R.id.loading)?.visibility = View.GONE
                }

            })

    }

    /**
     * Loads a Google Ad Manager native ad while the fragment is added; its view may not be in a
     * window yet. Visibility is checked in the callback because the fragment can be hidden or
     * detached before the ad arrives.
     */
    internal fun loadDFPAd() {

        // The AdLoader needs a context, which exists only while the fragment is added.
        if (!isAdded) return

        val builder = AdLoader.Builder(context, Api.Constants.NEWS_AD_DFP)

        // An ad that arrives after the fragment is detached or hidden is destroyed rather than
        // shown, so it is never left unattached.
        builder.forNativeAd { nativeAd ->
            if (context != null && isVisible) {
                val nativeAdLayout = layoutInflater.inflate(R.layout.native_ad_layout_dfp, null) as CardView
                val nativeAdView = nativeAdLayout.findViewById<View>(R.id.ad_view) as NativeAdView
                populateNativeAdView(nativeAd, nativeAdView)
                // The container is cleared first so it holds only this ad card.
                view?.findViewById<FrameLayout?>(R.id.adContainer)?.removeAllViews()
                view?.findViewById<FrameLayout?>(R.id.adContainer)?.addView(nativeAdLayout)
            } else {
                nativeAd.destroy()
            }
        }
        // Video ads start with sound on.
        val videoOptions = VideoOptions.Builder().setStartMuted(false).build()
        builder.withNativeAdOptions(NativeAdOptions.Builder().setVideoOptions(videoOptions).build())

        builder.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                // A failure only hides the container while the fragment is visible. Otherwise it
                // is ignored.
                if (!isVisible) return
                view?.findViewById<View>(R.id.adContainer)?.visibility = View.GONE
            }
        })
        val adLoader = builder.build()
        adLoader.loadAd(AdManagerAdRequest.Builder().build())

    }

    /**
     * Requests a Facebook Audience Network native ad. On error it either falls back to the Ad
     * Manager path or hides the ad container.
     */
    private fun loadNativeAd() {
        if (!isAdded) return

        val nativeAd = com.facebook.ads.NativeAd(context, Api.Constants.NEWS_AD)

        val nativeAdListener: NativeAdListener = object : NativeAdListener {
            override fun onMediaDownloaded(ad: Ad) {

            }

            override fun onError(ad: Ad?, adError: AdError?) {
                if (Api.Constants.FALLBACK_TO_DFP) {
                    loadDFPAd()
                } else {
                    view?.findViewById<View?>(R.id.adContainer)?.visibility = View.GONE
                }
            }

            override fun onAdLoaded(ad: Ad?) {
                // Callbacks for a different ad object, or ones that arrive once the fragment has
                // no context or is hidden, are ignored.
                if (nativeAd != ad || context == null || !isVisible) {
                    return
                }
                inflateAd(nativeAd)
            }

            override fun onAdClicked(ad: Ad?) {

            }

            override fun onLoggingImpression(ad: Ad?) {

            }

        }
        nativeAd.loadAd(
                    nativeAd.buildLoadAdConfig()
                        .withAdListener(nativeAdListener)
                        .build())


    }

    /**
     * Builds the Facebook ad card inside adContainer. unregisterView comes first, so any views an
     * earlier call registered for this ad object are released before new ones are registered.
     */
    internal fun inflateAd(nativeAd: com.facebook.ads.NativeAd) {
        nativeAd.unregisterView()


        val inflater = LayoutInflater.from(context)
        // Inflated with adContainer as the parent only to get its layout params. The card is then
        // added at the next step without clearing the container first.
        val adView = inflater.inflate(R.layout.native_ad_layout, view?.findViewById<ViewGroup>(R.id.adContainer), false) as CardView

        requireView().findViewById<FrameLayout>(R.id.adContainer).addView(adView)

        // AdOptionsView is tied to the NativeAdLayout inside the card and is put first in
        // ad_choices_container after that container is emptied.
        val adOptionsView = AdOptionsView(context, nativeAd, adView.findViewById<NativeAdLayout>(R.id.nativeAdView))
        requireView().findViewById<LinearLayout>(R.id.ad_choices_container).removeAllViews()
        requireView().findViewById<LinearLayout>(R.id.ad_choices_container).addView(adOptionsView, 0)
        requireView().findViewById<GoogleBoldTextView>(R.id.ad_headline).text = nativeAd.adHeadline
        requireView().findViewById<TextView>(R.id.ad_advertiser).text = nativeAd.advertiserName
        requireView().findViewById<GoogleRegularTextView>(R.id.ad_body).text = nativeAd.adBodyText
        requireView().findViewById<GoogleRegularTextView>(R.id.ad_store).text = nativeAd.adSocialContext
        // INVISIBLE keeps the call-to-action's space in the layout when the ad has no action.
        requireView().findViewById<GoogleRegularTextView>(R.id.ad_call_to_action).visibility = if (nativeAd.hasCallToAction()) View.VISIBLE else View.INVISIBLE
        requireView().findViewById<GoogleRegularTextView>(R.id.ad_call_to_action).text = nativeAd.adCallToAction


        val clickableViews: MutableList<View> = ArrayList()


        // Only the headline and call-to-action are registered as clickable. The same ad_icon view
        // is passed as both the media view and the icon view.
        clickableViews.add(view?.findViewById<View>(R.id.ad_headline)!!)
        clickableViews.add(view?.findViewById<View>(R.id.ad_call_to_action)!!)
        nativeAd.registerViewForInteraction(
            adView,
            view?.findViewById<MediaView>(R.id.ad_icon),
            view?.findViewById<MediaView>(R.id.ad_icon),
            clickableViews
        )


    }
    /**
     * Binds a Google native ad to a NativeAdView by assigning each asset slot, then filling or
     * hiding each optional asset. setNativeAd runs last, after every asset view is assigned and
     * filled.
     */
    private fun populateNativeAdView(nativeAd: NativeAd, adView: NativeAdView) {
        // Set other ad assets.
        adView.headlineView = adView.findViewById(com.liveformula.awweeapp.R.id.ad_headline)
        adView.bodyView = adView.findViewById(com.liveformula.awweeapp.R.id.ad_body)
        adView.callToActionView = adView.findViewById(com.liveformula.awweeapp.R.id.ad_call_to_action)
        adView.iconView = adView.findViewById(com.liveformula.awweeapp.R.id.ad_icon)
        adView.storeView = adView.findViewById(com.liveformula.awweeapp.R.id.ad_store)
        adView.advertiserView = adView.findViewById(com.liveformula.awweeapp.R.id.ad_advertiser)
        adView.priceView = adView.findViewById(R.id.ad_price)

        (adView.headlineView as TextView).text = nativeAd.headline

        // Hide the assets this ad doesn't provide.
        if (nativeAd.body == null) {
            // A missing body, call-to-action, store, advertiser or price becomes INVISIBLE, so its
            // space is kept. A missing icon becomes GONE instead, so its space collapses.
            adView.bodyView.visibility = View.INVISIBLE
        } else {
            adView.bodyView.visibility = View.VISIBLE
            (adView.bodyView as TextView).text = nativeAd.body
        }

        if (nativeAd.callToAction == null) {
            adView.callToActionView.visibility = View.INVISIBLE
        } else {
            adView.callToActionView.visibility = View.VISIBLE
            (adView.callToActionView as TextView).text = nativeAd.callToAction
        }

        if (nativeAd.icon == null) {
            adView.iconView.visibility = View.GONE
        } else {
            (adView.iconView as ImageView).setImageDrawable(
                nativeAd.icon.drawable
            )
            adView.iconView.visibility = View.VISIBLE
        }

        if (nativeAd.store == null) {
            adView.storeView.visibility = View.INVISIBLE
        } else {
            adView.storeView.visibility = View.VISIBLE
            (adView.storeView as TextView).text = nativeAd.store
        }

        if (nativeAd.advertiser == null) {
            adView.advertiserView.visibility = View.INVISIBLE
        } else {
            adView.advertiserView.visibility = View.VISIBLE
            (adView.advertiserView as TextView).text = nativeAd.advertiser
        }

        if (nativeAd.price == null) {
            adView.priceView.visibility = View.INVISIBLE
        } else {
            adView.priceView.visibility = View.VISIBLE
            (adView.priceView as TextView).text = nativeAd.price
        }

        adView.setNativeAd(nativeAd)
    }

}
