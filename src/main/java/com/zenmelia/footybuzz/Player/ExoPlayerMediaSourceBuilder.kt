/*
 * Turns a stored URI into an ExoPlayer MediaSource, and setUri must run first because both source
 * getters assert the URI is non-null. onlineMediaSource picks a DASH, SmoothStreaming, HLS or
 * progressive source from the URI's inferred content type. It reads through a fresh data source
 * factory layered on the supplied HTTP factory. offlineMediaSource always builds a progressive
 * source with its own user-agent factory.
 */
package com.zenmelia.footybuzz.Player

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util

class ExoPlayerMediaSourceBuilder(private val playerView: PlayerView, private val httpDataSourceFactory: DefaultHttpDataSourceFactory) {

    private val context: Context = playerView.context
    private val bandwidthMeter: DefaultBandwidthMeter = DefaultBandwidthMeter.Builder(context).build()
    private var uri: Uri? = null

    fun setUri(uri: Uri) {
        this.uri = uri
        // The type comes from the last path segment, so "match.m3u8" gives C.TYPE_HLS; a URI with
        // no path segment throws here.
        streamType = Util.inferContentType(uri.lastPathSegment!!)
    }

    private var streamType = 0

    var adsLoader: ImaAdsLoader? = null


    /**
     * The getter builds a new factory on each access. All factories share one bandwidth meter and
     * send network requests through httpDataSourceFactory.
     */
    private val dataSourceFactory: DataSource.Factory
        get() = DefaultDataSourceFactory(
            context,
            bandwidthMeter,
            httpDataSourceFactory
        )


    val onlineMediaSource: MediaSource
        get() {
            DefaultExtractorsFactory().setMp4ExtractorFlags(Mp4Extractor.FLAG_WORKAROUND_IGNORE_EDIT_LISTS)

            // No extension is passed, so the source type is inferred from the URI alone.
            return createLeafMediaSource(uri!!, null)
        }

    private fun createLeafMediaSource(
        uri: Uri,
        extension: String?
    ): MediaSource {
        // For example, a path ending ".mpd" gives DASH and ".m3u8" gives HLS, while an
        // unrecognized ending yields TYPE_OTHER and a progressive source.
        val type = Util.inferContentType(uri, extension)
        return when (type) {
            C.TYPE_DASH -> {
                DashMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(uri)
            }
            C.TYPE_SS -> {
                SsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(uri)
            }
            C.TYPE_HLS -> {
                HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(uri)
            }
            C.TYPE_OTHER -> {
                ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(uri)
            }


            else -> {
                // Any inferred type outside the four handled ones ends here as an
                // IllegalStateException.
                throw IllegalStateException("Unsupported type: $type")
            }
        }
    }

    /**
     * This getter bypasses the supplied HTTP factory and the shared bandwidth meter, and it builds
     * a progressive source whatever the URI's type.
     */
    val offlineMediaSource: MediaSource
        get() = ProgressiveMediaSource.Factory(
            DefaultDataSourceFactory(context,
                Util.getUserAgent(
                    context, context
                        .packageName
                ), null)
        )
            .createMediaSource(uri!!)
}
