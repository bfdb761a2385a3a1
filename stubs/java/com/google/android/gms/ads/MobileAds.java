/* Stand-in for Google Mobile Ads, an ad service not rebuilt here: loads end in no fill, shows do nothing. */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
