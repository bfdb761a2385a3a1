/*
 * Shows a two-column grid of leagues loaded as a JSON array from Api.LEAGUES, plus an optional
 * native ad in adContainer. onViewCreated connects the RecyclerView to mList through
 * LeaguesAdapter, starts the loading animation and the fetch, then picks an ad path from the
 * Constants flags. The Google Ad Manager path runs through loadDFPAd and populateNativeAdView. The
 * com.facebook.ads path runs through loadNativeAd and inflateAd, and it can fall back to loadDFPAd
 * when it fails. The asynchronous callbacks guard with context, isVisible or view?. checks because
 * they may arrive after the view is gone, and mList is shared between the fetch callback that
 * refills it and the adapter that reads it.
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
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdOptionsView
import com.facebook.ads.BuildConfig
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
import com.zenmelia.footybuzz.Adapters.LeaguesAdapter
import com.zenmelia.footybuzz.Models.League
import com.zenmelia.footybuzz.R
import com.zenmelia.footybuzz.Utils.Api
import com.zenmelia.footybuzz.Utils.Api.Constants
import com.zenmelia.footybuzz.Widgets.GoogleBoldTextView
import com.zenmelia.footybuzz.Widgets.GoogleRegularTextView

import org.json.JSONArray
import org.json.JSONObject

class LiveFragment : Fragment() {
    /**
     * The same list instance is handed to LeaguesAdapter, so fetchLeagues changes it in place and
     * then notifies the adapter instead of replacing it.
     */
    val mList = ArrayList<League>()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_live, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // mList is still empty here, so rows appear only after fetchLeagues fills it and calls
        // notifyDataSetChanged.
        requireView().findViewById<RecyclerView>(R.id.leaguesRecyclerView).adapter =
            LeaguesAdapter(mList)
        // With nested scrolling off, the list does not send nested scroll events to a scrolling
        // parent.
        requireView().findViewById<RecyclerView>(R.id.leaguesRecyclerView).isNestedScrollingEnabled =
            false
        // Two spans, vertical, not reversed: items fill two per row, so five leagues give three
        // rows with one cell in the last.
        requireView().findViewById<RecyclerView>(R.id.leaguesRecyclerView).layoutManager =
            GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
        // The animation runs until onResponse cancels and hides it.
        requireView().findViewById<LottieAnimationView>(R.id.loading).playAnimation()
        // The fetch is skipped only when IN_REVIEW is true in a non-debug build; the list then
        // stays empty and the animation keeps running.
        if (!Constants.IN_REVIEW || BuildConfig.DEBUG) {
            fetchLeagues()
        }

        // Both SHOW_ADS and HOME_AD_ENABLED must be true for any ad; DFP_AS_PRIMARY then picks
        // which network is tried first.
        if (Constants.SHOW_ADS && Constants.HOME_AD_ENABLED) {
            if (Constants.DFP_AS_PRIMARY) {
                loadDFPAd()
            } else {
                loadNativeAd()
            }
        } else {
            // Collapsing the container with GONE makes it take no space in the layout.
            val adContainer: View = requireView().findViewById<View>(R.id.adContainer)
            adContainer.visibility = View.GONE
        }
    }

    /**
     * Requests one Google native ad for HOME_GAME_AD_DFP. On success it inflates
     * native_ad_layout_dfp, fills it through populateNativeAdView and swaps it into adContainer;
     * on failure it collapses adContainer. It is also reached from loadNativeAd's onError when
     * FALLBACK_TO_DFP is set.
     */
    fun loadDFPAd() {
        val builder: AdLoader.Builder = AdLoader.Builder(
            context,
            Constants.HOME_GAME_AD_DFP
        )
        // If the ad arrives after the fragment is detached or hidden, it is destroyed unused, and
        // returning early keeps requireView from throwing.
        builder.forNativeAd(NativeAd.OnNativeAdLoadedListener { nativeAd ->
            if (context == null || !isVisible) {
                nativeAd.destroy()
                return@OnNativeAdLoadedListener
            }
            val inflater = layoutInflater
            // With a null root, the card's own layout_ attributes are ignored; it gets default
            // params when added to adContainer below.
            val adLayout: CardView = inflater.inflate(R.layout.native_ad_layout_dfp, null) as CardView
            val adView: NativeAdView =
                adLayout.findViewById<NativeAdView>(R.id.ad_view)
            populateNativeAdView(
                nativeAd,
                adView
            )
            // Clearing first keeps at most one ad card in the container if this listener fires
            // again.
            requireView().findViewById<FrameLayout>(R.id.adContainer).removeAllViews()
            requireView().findViewById<FrameLayout>(R.id.adContainer).addView(adLayout)
        })
        // Video ads start with sound on.
        val videoOptions: VideoOptions =
            VideoOptions.Builder()
                .setStartMuted(false)
                .build()
        val adOptions: NativeAdOptions =
            NativeAdOptions.Builder().setVideoOptions(
                videoOptions
            ).build()
        builder.withNativeAdOptions(adOptions)
        // Only failure is handled here; success goes through the forNativeAd listener above.
        val adLoader: AdLoader = builder.withAdListener(object :
            AdListener() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                // view? is used because the failure may arrive after the view is destroyed, in
                // which case nothing happens.
                val adContainer: View? = view?.findViewById<View>(R.id.adContainer)
                adContainer?.visibility = View.GONE
            }
        }).build()
        // The request is built with defaults and carries no extra targeting.
        adLoader.loadAd(AdManagerAdRequest.Builder().build())
    }


    /**
     * Loads a com.facebook.ads native ad for HOME_GAME_AD. A successful load goes to inflateAd
     * only while the fragment is still shown. An error either retries through loadDFPAd when
     * FALLBACK_TO_DFP is set or collapses adContainer.
     */
    private fun loadNativeAd() {
        val nativeAd: com.facebook.ads.NativeAd = com.facebook.ads.NativeAd(context, Constants.HOME_GAME_AD)
        val nativeAdListener: NativeAdListener = object : NativeAdListener {
            override fun onMediaDownloaded(ad: Ad?) {}
            override fun onError(ad: Ad?, adError: AdError?) {
                if (Constants.FALLBACK_TO_DFP) {
                    loadDFPAd()
                } else {
                    view?.findViewById<FrameLayout>(R.id.adContainer)?.visibility = View.GONE
                }
            }

            override fun onAdLoaded(ad: Ad?) {
                // Callbacks for any other ad object are ignored, so only the ad created above gets
                // inflated.
                if (nativeAd != ad) {
                    return
                }
                // A detached or hidden fragment destroys the loaded ad without inflating it.
                if (context == null || !isVisible) {
                    nativeAd.destroy()
                } else {
                    inflateAd(nativeAd)
                }
            }

            override fun onAdClicked(ad: Ad?) {}
            override fun onLoggingImpression(ad: Ad?) {}
        }
        // The listener travels in the load config, and its callbacks arrive later, asynchronously.
        nativeAd.loadAd(
            nativeAd.buildLoadAdConfig().withAdListener(nativeAdListener).build()
        )
    }

    /**
     * Builds the ad card from native_ad_layout and binds it to the ad, doing nothing while the
     * fragment is not visible. The card is added to adContainer before any lookups, so the
     * requireView().findViewById calls below resolve to its children. unregisterView first
     * detaches the ad from any views it was registered with earlier.
     */
    fun inflateAd(nativeBannerAd: com.facebook.ads.NativeAd) {
        if (!isVisible) {
            return
        }
        nativeBannerAd.unregisterView()
        val inflater = LayoutInflater.from(context)
        // The container is passed only to supply layout params; attachToRoot is false, and the
        // card is added explicitly on the next line.
        val adView: CardView =
            inflater.inflate(R.layout.native_ad_layout, requireView().findViewById(R.id.adContainer), false) as CardView
        requireView().findViewById<FrameLayout>(R.id.adContainer).addView(adView)
        // The ad choices control is tied to this ad and its NativeAdLayout, then placed at index 0
        // of ad_choices_container after that is cleared.
        val adChoicesView: AdOptionsView = AdOptionsView(
            context,
            nativeBannerAd,
            adView.findViewById<NativeAdLayout>(R.id.nativeAdView)
        )
        requireView().findViewById<LinearLayout>(R.id.ad_choices_container).removeAllViews()
        requireView().findViewById<LinearLayout>(R.id.ad_choices_container).addView(
            adChoicesView,
            0
        )
        requireView().findViewById<GoogleBoldTextView>(R.id.ad_headline).text = nativeBannerAd.adHeadline
        requireView().findViewById<TextView>(R.id.ad_advertiser).text = nativeBannerAd.advertiserName
        requireView().findViewById<GoogleRegularTextView>(R.id.ad_body).text = nativeBannerAd.adBodyText
        requireView().findViewById<GoogleRegularTextView>(R.id.ad_store).setText(nativeBannerAd.adSocialContext)
        // INVISIBLE rather than GONE keeps the call-to-action's space, so the card layout does not
        // shift.
        requireView().findViewById<GoogleRegularTextView>(R.id.ad_call_to_action).visibility =
            if (nativeBannerAd.hasCallToAction()) View.VISIBLE else View.INVISIBLE
        requireView().findViewById<GoogleRegularTextView>(R.id.ad_call_to_action).setText(
            nativeBannerAd.adCallToAction
        )
        // Only the headline and call-to-action are registered as clickable, and ad_icon is passed
        // as both the media view and the icon view.
        val clickableViews: MutableList<View> = ArrayList()
        clickableViews.add(requireView().findViewById(R.id.ad_headline))
        clickableViews.add(requireView().findViewById(R.id.ad_call_to_action))
        nativeBannerAd.registerViewForInteraction(
            adView,
            requireView().findViewById<MediaView>(R.id.ad_icon),
            requireView().findViewById<MediaView>(R.id.ad_icon),
            clickableViews
        )
    }

    /**
     * Binds each Google NativeAd asset to its view in the DFP card and returns early if the
     * fragment is not visible. A missing optional asset hides its view with INVISIBLE, which keeps
     * its space, except the icon, which uses GONE.
     */
    private fun populateNativeAdView(
        nativeAd: NativeAd,
        adView: NativeAdView
    ) {
        if (!isVisible) {
            return
        }
        adView.headlineView =
            adView.findViewById(com.liveformula.awweeapp.R.id.ad_headline)
        adView.bodyView = adView.findViewById(com.liveformula.awweeapp.R.id.ad_body)
        adView.callToActionView = adView.findViewById(com.liveformula.awweeapp.R.id.ad_call_to_action)
        adView.iconView = adView.findViewById(com.liveformula.awweeapp.R.id.ad_icon)
        adView.storeView = adView.findViewById(com.liveformula.awweeapp.R.id.ad_store)
        adView.advertiserView = adView.findViewById(com.liveformula.awweeapp.R.id.ad_advertiser)
        adView.priceView = adView.findViewById(R.id.ad_price)

        (adView.headlineView as TextView).text = nativeAd.headline
        if (nativeAd.body == null) {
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
            (adView.iconView as ImageView).setImageDrawable(nativeAd.icon.drawable)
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
        // setNativeAd comes last, after every asset view is assigned and filled, so the SDK
        // registers the complete card.
        adView.setNativeAd(nativeAd)
    }

    /**
     * Sends a high-priority GET to Api.LEAGUES and turns each array element into a League. For
     * example, an element with id 3 and a name and icon becomes League(3, icon, name), and the
     * getInt or getString calls throw JSONException when a key is missing or has the wrong type.
     */
    private fun fetchLeagues() {
        AndroidNetworking.get(Api.LEAGUES)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONArray(object : JSONArrayRequestListener {
                override fun onResponse(response: JSONArray?) {
                    // The animation is stopped before the context check, through view?, so it is
                    // skipped when the view is gone.
                    view?.findViewById<LottieAnimationView>(R.id.loading)?.cancelAnimation()
                    view?.findViewById<LottieAnimationView>(R.id.loading)?.visibility = View.GONE
                    if (context == null) {
                        return
                    }
                    // An empty array shows noDataLayout and leaves mList untouched. A non-empty
                    // one clears it, so a second response of 4 leagues gives 4 rows rather than 8.
                    if (response!!.length() == 0) {
                        view?.findViewById<LinearLayout>(R.id.noDataLayout)?.visibility = View.VISIBLE
                    } else {
                        mList.clear()
                    }
                    val count: Int = response.length()
                    if (count > 0) {
                        for (i in 0 until count) {
                            val jsonObject: JSONObject = response.getJSONObject(i)
                            mList.add(
                                League(
                                    jsonObject.getInt("id"),
                                    jsonObject.getString("icon"),
                                    jsonObject.getString("name")
                                )
                            )
                        }
                    }
                    // One full refresh suits a list that was replaced as a whole; adapter?. makes
                    // it a no-op without a view.
                    view?.findViewById<RecyclerView>(R.id.leaguesRecyclerView)?.adapter?.notifyDataSetChanged()
                }

                // A failure only shows a toast, and the loading animation is left as it was.
                override fun onError(anError: ANError?) {
                    if (context == null) {
                        return
                    }
                    Toast.makeText(context, "Network error", Toast.LENGTH_SHORT).show()
                }
            })
    }
}
