/*
 * Builds display strings for subtitle tracks from injected strings and a locale. The identity
 * label prefers language and name and falls back to a locale-formatted track number. The
 * diagnostic identity always leads with that number. An option pairs the identity with a detail
 * line of MIME type, kind, forced, SDH and unsupported markers, inside a CinematicOption keyed by
 * track id.
 */
package com.melsazo.app

import com.melsazo.app.playback.SubtitleKind
import com.melsazo.app.playback.SubtitleTrackMetadata
import com.melsazo.app.shared.presentation.playback.PlaybackTrack
import java.util.Locale

internal class CinematicSubtitleLabels(
    private val locale: Locale,
    private val trackPattern: String,
    private val text: String,
    private val bitmap: String,
    private val unknown: String,
    private val forced: String,
    private val unsupported: String,
) {
    fun identity(metadata: SubtitleTrackMetadata?, fallback: String): String {
        if (metadata == null) return fallback
        // Language and name, case-insensitively deduplicated; numbered label when both are missing.
        val label = listOfNotNull(metadata.language, metadata.name)
            .distinctBy { it.lowercase(Locale.ROOT) }
            .joinToString(" · ")
        // The label is empty when neither language nor name contributes text, and the numbered
        // form from trackPattern and the ordinal replaces it.
        return label.ifEmpty { numberedTrack(metadata) }
    }

    private fun numberedTrack(metadata: SubtitleTrackMetadata): String =
        String.format(locale, trackPattern, metadata.ordinal)

    fun diagnosticIdentity(metadata: SubtitleTrackMetadata?, fallback: String): String {
        if (metadata == null) return fallback
        val numbered = numberedTrack(metadata)
        val labelled = identity(metadata, fallback)
        // When identity already fell back to the numbered label, that label is returned once
        // instead of being repeated.
        return if (labelled == numbered) numbered else "$numbered · $labelled"
    }

    fun kindLabel(kind: SubtitleKind?): String = when (kind) {
        SubtitleKind.Text -> text
        SubtitleKind.Bitmap -> bitmap
        else -> unknown
    }

    fun option(
        track: PlaybackTrack,
        metadata: SubtitleTrackMetadata?,
        kind: SubtitleKind?,
    ): CinematicOption {
        // formatMime takes precedence over sampleMime, and because kindLabel never returns null,
        // the details always contain at least the kind text.
        val details = listOfNotNull(
            metadata?.formatMime ?: metadata?.sampleMime,
            kindLabel(kind),
            if (metadata?.forced == true) forced else null,
            if (metadata?.sdh == true) "SDH" else null,
            if (track.supported) null else unsupported,
        ).joinToString(" · ")
        return CinematicOption(
            "track:${track.id}",
            identity(metadata, track.label),
            details,
            track.selected,
            track.supported,
        )
    }
}
