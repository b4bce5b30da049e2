/*
 * A renderer factory that builds the default renderer set with extension renderers turned on, then
 * swaps the first audio renderer for one that declines the given MIME types.
 */
package com.melsazo.app.playback

import android.content.Context
import android.os.Handler
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

@OptIn(UnstableApi::class)
class ForgeDtsRenderersFactory(
    context: Context,
    private val softwareFallbackMimeTypes: Set<String>
) : DefaultRenderersFactory(context) {
    /**
     * With extensions on, extension audio renderers come after the MediaCodec renderer, so a
     * declined type can fall through to them.
     */
    init { setExtensionRendererMode(EXTENSION_RENDERER_MODE_ON) }

    override fun buildAudioRenderers(
        context: Context, extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector, enableDecoderFallback: Boolean,
        audioSink: AudioSink, eventHandler: Handler,
        eventListener: AudioRendererEventListener, out: ArrayList<Renderer>
    ) {
        // The list size is recorded before super runs, so it marks the first audio renderer the
        // superclass adds, which it builds as the MediaCodec renderer this replaces.
        val firstAudioRendererIndex = out.size
        super.buildAudioRenderers(
            context, extensionRendererMode, mediaCodecSelector, enableDecoderFallback,
            audioSink, eventHandler, eventListener, out
        )
        // Reuses the factory's own codec adapter factory and the same sink and listener, so only
        // format support differs from the renderer it replaces.
        out[firstAudioRendererIndex] = DtsAwareMediaCodecAudioRenderer(
            context, codecAdapterFactory, mediaCodecSelector, enableDecoderFallback,
            eventHandler, eventListener, audioSink,
            softwareFallbackMimeTypes = softwareFallbackMimeTypes
        )
    }
}
