/*
 * Reports whether the device lists a non-encoder codec for a MIME type, caching each answer by its
 * exact string for the life of the instance; diagnosticValue turns that into "true", "false" or
 * "unknown".
 */
package com.melsazo.app.playback

import android.media.MediaCodecList
import java.util.Locale

class AudioDecoderAvailability {
    private val byMime = mutableMapOf<String, Boolean>()

    /**
     * Codec matching ignores case, but the cache key does not; a failed codec query is cached as
     * false.
     */
    fun hasDecoder(sampleMimeType: String): Boolean = byMime.getOrPut(sampleMimeType) {
        runCatching {
            MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.any { codec ->
                !codec.isEncoder && codec.supportedTypes.any { it.equals(sampleMimeType, ignoreCase = true) }
            }
        }.getOrDefault(false)
    }

    /**
     * Null, blank or non-audio types give "unknown" without querying codecs.
     */
    fun diagnosticValue(sampleMimeType: String?): String = sampleMimeType
        ?.trim()
        ?.lowercase(Locale.ROOT)
        ?.takeIf { it.startsWith("audio/") }
        ?.let { hasDecoder(it).toString() }
        ?: "unknown"
}
