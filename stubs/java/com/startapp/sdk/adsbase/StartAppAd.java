/* Stand-in for the StartApp SDK, an ad service not rebuilt here: shows do nothing. */
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppAd {
    public static void disableSplash() {
    }

    public static void showAd(Context context) {
    }

    public static void onBackPressed(Context context) {
    }
}
