/*
 * Shows a mixed list of games and native ads in a RecyclerView and puts an interstitial in front
 * of each game tap. getItemViewType picks the row kind from the runtime class of each list
 * element, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it from the
 * same element. Tapping a game opens a loading dialog, then showAd picks an ad path from Constants
 * flags. Each completed path dismisses the loading dialog and opens a SelectSourceDialog holding
 * that game's sources. The adapter reads mList but never changes it.
 */
package com.zenmelia.footybuzz.Adapters

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdOptionsView
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.facebook.ads.NativeAdLayout
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.zenmelia.footybuzz.Fragments.LoadingAdDialog
import com.zenmelia.footybuzz.Fragments.SelectSourceDialog
import com.zenmelia.footybuzz.Models.Game
import com.zenmelia.footybuzz.R
import com.zenmelia.footybuzz.Utils.Api.Constants
import com.startapp.sdk.adsbase.StartAppAd

import java.util.ArrayList

/**
 * mList may hold Game, Google NativeAd and audience-network NativeAd objects in any order.
 * activity supplies the fragment manager for both dialogs and is the context for loading and
 * showing interstitials.
 */
class GamesAdapter(val mList: ArrayList<Any>, val activity: AppCompatActivity) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These are the row kinds returned by getItemViewType. onCreateViewHolder treats any value
     * other than 0 and 1 as the audience-network ad layout.
     */
    private val VIEW_TYPE_GAME = 0
    private val VIEW_TYPE_DFP_AD = 1
    private val VIEW_TYPE_AD = 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_GAME) {
            val view: View =
                LayoutInflater.from(parent.context).inflate(R.layout.games_list_item, parent, false)
            GamesViewHolder(view)
        } else if (viewType == VIEW_TYPE_DFP_AD) {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.games_native_ad_dfp, parent, false)
            DFPAdViewHolder(view)
        } else {
            val view: View =
                LayoutInflater.from(parent.context).inflate(R.layout.games_native_ad, parent, false)
            AdViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val obj: Any = mList[position]

        // A game row is bound only when the holder is also a GamesViewHolder. The other branches
        // rely on getItemViewType and cast, so any element that is neither a Game nor a Google
        // NativeAd has to be an audience-network NativeAd.
        if (obj is Game && holder is GamesViewHolder) {
            // Live games get a prefix and one space between the teams, while other games get two
            // spaces. For example, teams A and B give "(LIVE)A B" or "A  B".
            holder.name.text =
                if (obj.isLive) "(LIVE)" + obj.teamOneName + " " + obj.teamTwoName else obj.teamOneName + "  " + obj.teamTwoName
            // Every game row loads the same fixed image address, and no field of the Game is used
            // for it.
            Glide.with(holder.image).load("https://cdn.example/formulafree.jpg").into(holder.image)
            holder.itemView.setOnClickListener {

                // The empty Bundle becomes the dialog's arguments. The sources reach the dialog
                // through its field, not through the bundle.
                val bundle = Bundle()
                val dialog = SelectSourceDialog()
                dialog.sources = obj.sources
                dialog.arguments = bundle

                // The loading dialog is shown before showAd so it covers the ad load. Every branch
                // of showAd later dismisses it through dismissWithExceptionHandling.
                val loadingAdDialog = LoadingAdDialog()
                loadingAdDialog.show(activity.supportFragmentManager, "Loading")
                showAd(activity, loadingAdDialog, dialog)

            }
        } else if (getItemViewType(position) == VIEW_TYPE_DFP_AD) {
            populateDFP(
                mList[position] as NativeAd, (holder as DFPAdViewHolder).adView
            )
        } else {
            populateNativeAd((mList[position] as com.facebook.ads.NativeAd), holder as AdViewHolder)
        }

    }


    /**
     * A Game gives 0, a Google NativeAd gives 1, and anything else gives 2.
     */
    override fun getItemViewType(position: Int): Int {
        if (mList[position] is Game) {
            return VIEW_TYPE_GAME
        } else if (mList[position] is NativeAd) {
            return VIEW_TYPE_DFP_AD
        } else {
            return VIEW_TYPE_AD
        }
    }

    /**
     * START_APP_ENABLED takes priority over the other flags. Otherwise
     * NEWS_INTERSTITIAL_AD_ENABLED and SHOW_ADS must both be true for an interstitial, and
     * DFP_AS_PRIMARY chooses Google Ad Manager over the audience-network ad. With these flags off,
     * the source dialog opens at once.
     */
    private fun showAd(
        context: AppCompatActivity,
        loadingAdDialog: LoadingAdDialog,
        dialog: SelectSourceDialog
    ) {
        if (Constants.START_APP_ENABLED) {
            // This path opens the source dialog right after the StartApp call, without waiting for
            // any ad callback.
            StartAppAd.showAd(context)
            dismissWithExceptionHandling(loadingAdDialog)
            // dialog.show is used on the synchronous paths. The ad callbacks below add the dialog
            // with commitAllowingStateLoss instead, so the commit still goes through if they fire
            // after the activity has saved its state.
            dialog.show(context.supportFragmentManager, "Op")

        } else if (Constants.NEWS_INTERSTITIAL_AD_ENABLED && Constants.SHOW_ADS) {


            if (!Constants.DFP_AS_PRIMARY) {

                // A new interstitial is created for every tap with the PLAYER_AD placement. The
                // listener captures it so onAdLoaded can show it.
                val interstitialAd = InterstitialAd(
                    context,
                    Constants.PLAYER_AD
                )


                val adListener = object : InterstitialAdListener {
                    override fun onError(ad: Ad?, adError: AdError) {
                        // With FALLBACK_TO_DFP set, the loading dialog stays up while the Ad
                        // Manager request runs, and loadDFP's callbacks dismiss it.
                        if (Constants.FALLBACK_TO_DFP) {
                            loadDFP(context, loadingAdDialog, dialog)
                        } else {
                            dismissWithExceptionHandling(loadingAdDialog)
                            context.supportFragmentManager.beginTransaction().add(dialog, "Op").commitAllowingStateLoss()
                        }

                    }

                    override fun onAdLoaded(ad: Ad?) {
                        dismissWithExceptionHandling(loadingAdDialog)
                        // The source dialog is added right after show(), not in
                        // onInterstitialDismissed, which is left empty.
                        interstitialAd.show()
                        context.supportFragmentManager.beginTransaction().add(dialog, "Op").commitAllowingStateLoss()
                    }

                    // The remaining callbacks have no effect on the flow.
                    override fun onAdClicked(ad: Ad?) {

                    }

                    override fun onInterstitialDismissed(ad: Ad?) {


                    }

                    override fun onInterstitialDisplayed(ad: Ad?) {
                    }

                    override fun onLoggingImpression(ad: Ad?) {
                    }


                }


                val loadAdConfig = interstitialAd.buildLoadAdConfig().withAdListener(
                    adListener
                ).build()
// Load an interstitial ad
                interstitialAd.loadAd(loadAdConfig)

            } else {

                loadDFP(context, loadingAdDialog, dialog)

            }

        } else {
            dismissWithExceptionHandling(loadingAdDialog)
            dialog.show(context.supportFragmentManager, "Op")
        }
    }

    /**
     * Requests a Google Ad Manager interstitial for NEWS_INTERSTITIAL_AD_DFP. Both outcomes
     * dismiss the loading dialog and open the source dialog, and a loaded ad is shown first. This
     * is the primary path when DFP_AS_PRIMARY is set and the fallback after an audience-network
     * error.
     */
    private fun loadDFP(
        context: AppCompatActivity,
        loadingAdDialog: LoadingAdDialog,
        dialog: SelectSourceDialog
    ) {
        val adRequest: AdManagerAdRequest = AdManagerAdRequest.Builder().build()
        AdManagerInterstitialAd.load(context, Constants.NEWS_INTERSTITIAL_AD_DFP, adRequest,
            object : AdManagerInterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    dismissWithExceptionHandling(loadingAdDialog)
                    context.supportFragmentManager.beginTransaction().add(dialog, "Op").commitAllowingStateLoss()
                }

                override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
                    dismissWithExceptionHandling(loadingAdDialog)
                    interstitialAd.show(context)
                    context.supportFragmentManager.beginTransaction().add(dialog, "Op").commitAllowingStateLoss()
                }
            })
    }

    /**
     * Dismisses even after the activity has saved its state, as an ad callback may arrive then. The
     * !! throws on null, which is swallowed so a failed dismiss never stops the source dialog from
     * opening.
     */
    fun dismissWithExceptionHandling(dialog: DialogFragment?) {
        try {
            dialog!!.dismissAllowingStateLoss()
        } catch (e: Exception) {
        }
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    /**
     * Holds the name and image views of games_list_item for onBindViewHolder.
     */
    class GamesViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.name)
        val image: ImageView = view.findViewById(R.id.image)

    }

    /**
     * Writes the headline, call to action and body into the views that DFPAdViewHolder registered
     * on adView. The TextView casts hold because init assigned TextViews to those slots.
     */
    private fun populateDFP(nativeAd: NativeAd, adView: NativeAdView) {
        (adView.headlineView as TextView).text = nativeAd.headline
        (adView.callToActionView as TextView).text = nativeAd.callToAction
        (adView.bodyView as TextView).text = nativeAd.body


        val icon: NativeAd.Image? = nativeAd.icon

        // A missing icon is hidden with INVISIBLE, so its space is kept. A recycled view is set
        // back to VISIBLE when the next ad has an icon, and the advertiser view below follows the
        // same pattern.
        if (icon == null) {
            adView.iconView.setVisibility(View.INVISIBLE)


        } else {
            (adView.iconView as ImageView).setImageDrawable(icon.drawable)
            adView.iconView.setVisibility(View.VISIBLE)
        }

        // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
        // check before trying to display them.

        if (nativeAd.advertiser == null) {
            adView.advertiserView.setVisibility(View.INVISIBLE)
        } else {
            (adView.advertiserView as TextView).setText(nativeAd.advertiser)
            adView.advertiserView.setVisibility(View.VISIBLE)
        }


        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad. The SDK will populate the adView's MediaView
        // with the media content from this native ad.
        adView.setNativeAd(nativeAd)
    }


    /**
     * Finds the asset views once per holder. init registers them on the NativeAdView so
     * populateDFP can reach them through adView's getters and the SDK knows which view shows which
     * asset.
     */
    class DFPAdViewHolder(view: View) : RecyclerView.ViewHolder(view) {


        val adView: NativeAdView = view.findViewById(R.id.ad_view)
        val adIcon: ImageView = view.findViewById(com.liveformula.awweeapp.R.id.ad_icon)
        val adHeadline: TextView = view.findViewById(com.liveformula.awweeapp.R.id.ad_headline)
        val adAdvertiser: TextView = view.findViewById(com.liveformula.awweeapp.R.id.ad_advertiser)
        val mediaView: MediaView = view.findViewById(R.id.ad_media)
        val callToAction: TextView = view.findViewById(com.liveformula.awweeapp.R.id.ad_call_to_action)
        val adBody: TextView = view.findViewById(com.liveformula.awweeapp.R.id.ad_body)

        init {


            // Set the media view.

            // Set other ad assets.
            adView.iconView = adIcon
            adView.headlineView = adHeadline
            adView.advertiserView = adAdvertiser
            adView.mediaView = mediaView
            adView.callToActionView = callToAction
            adView.bodyView = adBody
        }

    }


    /**
     * Binds an audience-network ad into a possibly recycled holder. unregisterView drops any views
     * this ad was registered with before the holder's views are registered below.
     */
    private fun populateNativeAd(nativeAd: com.facebook.ads.NativeAd, holder: AdViewHolder) {
        nativeAd.unregisterView()

        // Set the Text.
        holder.adHeadline.setText(nativeAd.adHeadline)
        holder.adAdvertiser.setText(nativeAd.advertiserName)
        holder.adBody.setText(nativeAd.adBodyText)

        // Add the AdOptionsView
        val adOptionsView =
            AdOptionsView(holder.itemView.context, nativeAd, holder.adView)
        // Emptying the container first keeps a recycled row from collecting one AdOptionsView per
        // bind.
        holder.adChoicesContainer.removeAllViews()
        holder.adChoicesContainer.addView(adOptionsView, 0)

        // Create a list of clickable views
        val clickableViews: MutableList<View> = ArrayList()
        // Only the headline and the call-to-action button are passed as clickable; the body and
        // advertiser text are not.
        clickableViews.add(holder.adHeadline)
        clickableViews.add(holder.callToAction)

        // Register the Title and CTA button to listen for clicks.
        nativeAd.registerViewForInteraction(
            holder.adView,
            holder.mediaView,
            holder.adIcon,
            clickableViews
        )

        // The button is hidden with INVISIBLE when the ad has no call to action, which keeps its
        // space. Its text is set either way.
        holder.callToAction.setVisibility(if (nativeAd.hasCallToAction()) View.VISIBLE else View.INVISIBLE)
        holder.callToAction.text = nativeAd.adCallToAction


    }

    /**
     * Holds the asset views of games_native_ad, found once per holder. Unlike DFPAdViewHolder,
     * nothing is registered here, because populateNativeAd passes these views to
     * registerViewForInteraction on every bind.
     */
    class AdViewHolder(view: View) : RecyclerView.ViewHolder(view) {


        val adView: NativeAdLayout = view.findViewById(R.id.ad_view)
        val adIcon: com.facebook.ads.MediaView = view.findViewById(com.liveformula.awweeapp.R.id.ad_icon)
        val adHeadline: TextView = view.findViewById(com.liveformula.awweeapp.R.id.ad_headline)
        val adAdvertiser: TextView = view.findViewById(com.liveformula.awweeapp.R.id.ad_advertiser)
        val mediaView: com.facebook.ads.MediaView = view.findViewById(R.id.ad_media)
        val callToAction: TextView = view.findViewById(com.liveformula.awweeapp.R.id.ad_call_to_action)
        val adBody: TextView = view.findViewById(com.liveformula.awweeapp.R.id.ad_body)
        val adChoicesContainer: LinearLayout = view.findViewById(com.liveformula.awweeapp.R.id.ad_choices_container)

    }

}
