/* Stand-in for Google Mobile Ads, an ad service not rebuilt here: loads end in no fill, shows do nothing. */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class LoadAdError {
    public static final int ERROR_CODE_NO_FILL = 3;

    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /** Hands a no-fill error to the callback on the main thread, as a failed load does. */
    public static void postNoFill(Callback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onError(new LoadAdError(ERROR_CODE_NO_FILL, "No fill")));
    }

    public interface Callback {
        void onError(LoadAdError error);
    }
}
