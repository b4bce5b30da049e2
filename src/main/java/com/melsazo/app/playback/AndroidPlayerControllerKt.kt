/*
 * Sanitizes track metadata strings into short values for display and logs, falling back to "none",
 * "unknown" or null when a value is missing or malformed. It also names the audio output path for
 * a given AudioFormat encoding and numbers tracks that share a label.
 */
package com.melsazo.app.playback

import android.media.AudioFormat
import com.melsazo.app.shared.presentation.playback.PlaybackTrack

private val subtitleMimeToken = Regex("[A-Za-z0-9.+_-]+/[A-Za-z0-9.+_-]+")

private val subtitleLanguageToken = Regex("[A-Za-z]{2,3}(?:-[A-Za-z0-9]{1,8})*")

internal fun String?.safeSubtitleMime(): String? = diagnosticToken(subtitleMimeToken, maxLength = 80)

/**
 * Subtitle languages tagged "und" become null, just like missing or malformed ones.
 */
internal fun String?.safeSubtitleLanguage(): String? = diagnosticToken(subtitleLanguageToken, maxLength = 32)
    ?.takeUnless { it.equals("und", ignoreCase = true) }

/**
 * The value is cut to 32 characters before it is matched, so a long tag is shortened rather than
 * rejected; any character outside letters, digits and hyphen gives "none".
 */
internal fun String?.safeLanguage(): String = this
    ?.trim()
    ?.take(32)
    ?.takeIf { it.matches(Regex("[A-Za-z0-9-]+")) }
    ?: "none"

internal fun String?.safeMime(): String = this
    ?.trim()
    ?.take(80)
    ?.takeIf { !it.contains("://") && !it.contains('?') }
    ?: "none"

internal fun String?.safeCodecs(): String = this
    ?.trim()
    ?.take(80)
    ?.takeIf { !it.contains("://") && !it.contains('?') }
    ?: "none"

internal fun String.safeCodecName(): String = take(96)
    .takeIf { it.matches(Regex("[A-Za-z0-9._-]+")) }
    ?: "unknown"

private fun String.safeExceptionName(): String = take(96)
    .takeIf { it.matches(Regex("[A-Za-z0-9_.-]+")) }
    ?: "unknown"

/**
 * Each PCM encoding maps to decoded_pcm, DTS and DTS-HD map to compressed_dts_output, and any
 * other int falls to compressed_or_encoded.
 */
private fun audioOutputMode(encoding: Int): String = when (encoding) {
    AudioFormat.ENCODING_PCM_8BIT,
    AudioFormat.ENCODING_PCM_16BIT,
    AudioFormat.ENCODING_PCM_FLOAT,
    AudioFormat.ENCODING_PCM_24BIT_PACKED,
    AudioFormat.ENCODING_PCM_32BIT,
    -> "decoded_pcm"
    AudioFormat.ENCODING_DTS,
    AudioFormat.ENCODING_DTS_HD,
    -> "compressed_dts_output"
    else -> "compressed_or_encoded"
}

/**
 * Keys off the mode strings, so renaming a mode in audioOutputMode also needs a change here.
 */
private fun audioOutputMime(encoding: Int): String = when (audioOutputMode(encoding)) {
    "decoded_pcm" -> "audio/raw"
    "compressed_dts_output" -> "audio/vnd.dts"
    else -> "encoded"
}

/**
 * Unlike the checks above, this one runs before truncation, and a rejected label gives null rather
 * than a fallback.
 */
internal fun String?.safeTrackLabel(): String? = this
    ?.trim()
    ?.takeIf { it.isNotEmpty() && !it.contains("://") && !it.contains('?') && !it.contains('@') }
    ?.take(80)

/**
 * Labels [English, English, French] become [English, English 2, French]; the first use of a label
 * keeps its name.
 */
internal fun uniqueLabels(tracks: List<PlaybackTrack>): List<PlaybackTrack> {
    val counts = mutableMapOf<String, Int>()
    return tracks.map { track ->
        val count = counts.getOrElse(track.label) { 0 } + 1
        counts[track.label] = count
        if (count == 1) track else track.copy(label = "${track.label} $count")
    }
}
