/* Stand-in for Google Mobile Ads, an ad service not rebuilt here: loads end in no fill, shows do nothing. */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class LoadAdError {
    /** Hands a no-fill error to the callback on the main thread, as a failed load does. */
    public static void postNoFill(Callback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onError(new LoadAdError()));
    }

    public interface Callback {
        void onError(LoadAdError error);
    }
}
