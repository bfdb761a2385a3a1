/* Stand-in for ExoPlayer's IMA extension, an ad service not served here: the type alone. */
package com.google.android.exoplayer2.ext.ima;

public class ImaAdsLoader {
}
