/* Stand-in for Google Mobile Ads, an ad service not rebuilt here: loads end in no fill, shows do nothing. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
