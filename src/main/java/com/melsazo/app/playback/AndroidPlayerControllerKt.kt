package com.melsazo.app.playback

import android.media.AudioFormat
import androidx.media3.common.MimeTypes
import com.melsazo.app.shared.presentation.playback.PlaybackTrack

/**
 * Keeps at most 32 characters after trimming and accepts only letters, digits and hyphens;
 * anything else, including null or blank, becomes "none".
 */
internal fun String?.safeLanguage(): String =
    this?.trim()?.take(32)?.takeIf { it.matches(Regex("[A-Za-z0-9-]+")) } ?: "none"

/**
 * Null, or text holding "://" or '?', becomes "none"; the check runs on the first 80 characters
 * only.
 */
internal fun String?.safeMime(): String =
    this?.trim()?.take(80)?.takeUnless { it.contains("://") || it.contains('?') } ?: "none"

internal fun String?.safeCodecs(): String =
    this?.trim()?.take(80)?.takeUnless { it.contains("://") || it.contains('?') } ?: "none"

internal fun String.safeCodecName(): String =
    take(96).takeIf { it.matches(Regex("[A-Za-z0-9._-]+")) } ?: "unknown"

private fun String.safeExceptionName(): String =
    take(96).takeIf { it.matches(Regex("[A-Za-z0-9_.-]+")) } ?: "unknown"

private fun audioOutputMode(encoding: Int): String = when (encoding) {
    AudioFormat.ENCODING_PCM_8BIT,
    AudioFormat.ENCODING_PCM_16BIT,
    AudioFormat.ENCODING_PCM_24BIT_PACKED,
    AudioFormat.ENCODING_PCM_32BIT,
    AudioFormat.ENCODING_PCM_FLOAT -> "decoded_pcm"
    AudioFormat.ENCODING_DTS,
    AudioFormat.ENCODING_DTS_HD -> "compressed_dts_output"
    else -> "compressed_or_encoded"
}

/**
 * Derived from audioOutputMode so the MIME and the mode string always agree.
 */
private fun audioOutputMime(encoding: Int): String = when (audioOutputMode(encoding)) {
    "decoded_pcm" -> MimeTypes.AUDIO_RAW
    "compressed_dts_output" -> MimeTypes.AUDIO_DTS
    else -> "encoded"
}

/**
 * Returns null for blank labels or ones holding "://", '?' or '@'; checks run on the full trimmed
 * text before it is cut to 80.
 */
internal fun String?.safeTrackLabel(): String? {
    val label = this?.trim().orEmpty()
    if (label.isEmpty() || label.contains("://") || label.contains('?') || label.contains('@')) return null
    return label.take(80)
}

/**
 * Repeats get a running count, e.g. labels A, A, B, A become A, A 2, B, A 3; order and size stay
 * the same.
 */
internal fun uniqueLabels(tracks: List<PlaybackTrack>): List<PlaybackTrack> {
    val seen = mutableMapOf<String, Int>()
    return tracks.map { track ->
        val count = (seen[track.label] ?: 0) + 1
        seen[track.label] = count
        if (count == 1) track else track.copy(label = "${track.label} $count")
    }
}
