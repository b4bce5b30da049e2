/*
 * A MediaCodec audio renderer that reports the given MIME types as an unsupported subtype, so the
 * player can hand those formats to a renderer later in its list. All other formats, including
 * those with a null sample MIME type, get the normal MediaCodecAudioRenderer answer.
 */
package com.melsazo.app.playback

import android.content.Context
import android.os.Handler
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil

@OptIn(UnstableApi::class)
internal class DtsAwareMediaCodecAudioRenderer(
    context: Context, codecAdapterFactory: MediaCodecAdapter.Factory,
    mediaCodecSelector: MediaCodecSelector, enableDecoderFallback: Boolean,
    eventHandler: Handler, eventListener: AudioRendererEventListener, audioSink: AudioSink,
    private val softwareFallbackMimeTypes: Set<String>
) : MediaCodecAudioRenderer(
    context, codecAdapterFactory, mediaCodecSelector, enableDecoderFallback,
    eventHandler, eventListener, audioSink
) {
    // Software fallback types are declined here so another renderer can take them.
    @Throws(MediaCodecUtil.DecoderQueryException::class)
    override fun supportsFormat(mediaCodecSelector: MediaCodecSelector, format: Format): Int =
        if (format.sampleMimeType in softwareFallbackMimeTypes) {
            // Only the format-support part is set; the other capability flags keep the defaults of
            // create.
            RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE)
        } else {
            // Defers to the standard codec query, which may throw DecoderQueryException.
            super.supportsFormat(mediaCodecSelector, format)
        }
}
