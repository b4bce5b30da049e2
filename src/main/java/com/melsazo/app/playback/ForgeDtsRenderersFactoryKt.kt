/*
 * Picks the DTS MIME types that have no platform decoder but do have an FFmpeg decoder. For
 * example, if no platform decoder exists and FFmpeg handles only DTS, the result is {AUDIO_DTS}.
 */
package com.melsazo.app.playback

import androidx.annotation.OptIn
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi

val dtsMimeTypes = setOf(MimeTypes.AUDIO_DTS, MimeTypes.AUDIO_DTS_HD)

@OptIn(UnstableApi::class)
fun softwareDtsFallbackMimeTypes(
    hasPlatformDecoder: (String) -> Boolean,
    hasFfmpegDecoder: (String) -> Boolean
): Set<String> = buildSet {
    dtsMimeTypes.forEach { mime ->
        if (!hasPlatformDecoder(mime) && hasFfmpegDecoder(mime)) add(mime)
    }
}
