/*
 * Builds the subtitle part of the player's diagnostics panel in Compose. subtitleLabels gathers
 * localized strings, and cinematicSubtitleDiagnostics reads the selected subtitle tracks, the
 * pending selection request and the latest diagnostics snapshot. It maps each diagnostic field to
 * a text value tagged with its source. Per-track values pass through selectedValues, which writes
 * one line per selected track, and putIfNotNull, which leaves out fields without a value. Resource
 * and configuration reads mean every composable here must run inside composition.
 */
package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import com.melsazo.app.playback.PlaybackDiagnosticsSnapshot
import com.melsazo.app.playback.PlayerCapabilities
import com.melsazo.app.playback.SubtitleCueEvent
import com.melsazo.app.playback.SubtitleSelectionRequest
import com.melsazo.app.playback.SubtitleTrackMetadata
import com.melsazo.app.shared.presentation.playback.PlaybackTrack

@Composable
internal fun subtitleLabels(): CinematicSubtitleLabels {
    // The first locale in the configuration's list is the one passed on for locale-aware
    // formatting.
    val locale = LocalConfiguration.current.locales[0]
    return CinematicSubtitleLabels(
        locale = locale,
        trackPattern = stringResource(R.string.cplayer_track_number),
        text = stringResource(R.string.cplayer_subtitle_text),
        bitmap = stringResource(R.string.cplayer_bitmap_subtitles),
        unknown = stringResource(R.string.cplayer_diag_unknown),
        forced = stringResource(R.string.cplayer_subtitle_forced),
        unsupported = stringResource(R.string.cplayer_track_unsupported),
    )
}

@Composable
internal fun cinematicSubtitleDiagnostics(
    caps: PlayerCapabilities,
    request: SubtitleSelectionRequest?,
    snapshot: PlaybackDiagnosticsSnapshot?,
    labels: CinematicSubtitleLabels,
): Map<CinematicDiagField, CinematicDiagValue> {
    // Every per-track field below lists only these selected tracks, in their original order.
    val selectedTracks = caps.tracks.subtitles.filter { it.selected }
    val none = stringResource(R.string.cplayer_subtitle_none)
    val supported = stringResource(R.string.cplayer_subtitle_supported)
    val unsupported = stringResource(R.string.cplayer_track_unsupported)
    val notReported = stringResource(R.string.cplayer_diag_not_reported)
    // Off is checked before trackId, so an off request is reported as off whatever trackId it
    // carries; a null request omits the field.
    val optionLabel = when {
        request == null -> null
        request.off -> stringResource(R.string.cplayer_option_off)
        request.trackId == null -> stringResource(R.string.cplayer_option_auto)
        else -> labels.diagnosticIdentity(caps.subtitleMetadata[request.trackId], request.trackId)
    }
    val cue = subtitleCueLabel(snapshot?.lastSubtitleCue)
    val nonEmpty = subtitleCueLabel(snapshot?.lastNonEmptySubtitleCue)
    return buildMap {
        putIfNotNull(CinematicDiagField.SubtitleRequest, optionLabel)
        // No selected track, or no label from any track, falls back to the none string, so this
        // field is always present.
        putIfNotNull(
            CinematicDiagField.SubtitleEffective,
            selectedTracks.selectedValues(caps, notReported) { track, metadata ->
                labels.diagnosticIdentity(metadata, track.label)
            } ?: none,
        )
        putIfNotNull(
            CinematicDiagField.SubtitleLanguage,
            selectedTracks.selectedValues(caps, notReported) { _, metadata -> metadata?.language },
            source = CinematicDiagSource.Declared,
        )
        // With formatMime and sampleMime both "text/vtt", distinct leaves one entry and the value
        // is "text/vtt"; with neither, the track gives null.
        putIfNotNull(
            CinematicDiagField.SubtitleMime,
            selectedTracks.selectedValues(caps, notReported) { _, metadata ->
                listOfNotNull(metadata?.formatMime, metadata?.sampleMime)
                    .distinct()
                    .joinToString(" · ")
                    .takeIf { it.isNotEmpty() }
            },
            source = CinematicDiagSource.Declared,
        )
        putIfNotNull(
            CinematicDiagField.SubtitleType,
            selectedTracks.selectedValues(caps, notReported) { track, _ ->
                labels.kindLabel(caps.subtitleKinds[track.id])
            },
            source = CinematicDiagSource.Declared,
        )
        // A supported track with metadata reads as the supported string followed by its
        // supportCode in parentheses; without metadata only the supported or unsupported word
        // remains.
        putIfNotNull(
            CinematicDiagField.SubtitleSupport,
            selectedTracks.selectedValues(caps, notReported) { track, metadata ->
                listOf(
                    if (track.supported) supported else unsupported,
                    metadata?.let { "(${it.supportCode})" },
                ).filterNotNull().joinToString(" ")
            },
        )
        // Flags are written as unpadded lowercase hex, so roleFlags 10 becomes "role=0xa"; role
        // and selection go on separate lines.
        putIfNotNull(
            CinematicDiagField.SubtitleFlags,
            selectedTracks.selectedValues(caps, notReported) { _, metadata ->
                metadata?.let { "role=0x${it.roleFlags.toString(16)}\nselection=0x${it.selectionFlags.toString(16)}" }
            },
            source = CinematicDiagSource.Declared,
        )
        // Both cue fields are left out when there is no snapshot or it has no cue of that kind.
        putIfNotNull(CinematicDiagField.SubtitleLastCue, cue)
        putIfNotNull(CinematicDiagField.SubtitleLastNonEmptyCue, nonEmpty)
    }
}

/**
 * Fields default to Measured; callers pass Declared for values taken from track metadata rather
 * than from playback.
 */
private fun MutableMap<CinematicDiagField, CinematicDiagValue>.putIfNotNull(
    field: CinematicDiagField,
    value: String?,
    source: CinematicDiagSource = CinematicDiagSource.Measured,
) {
    // A null value leaves the key absent, so the panel shows no row instead of an empty one.
    if (value != null) put(field, CinematicDiagValue(value, source))
}

/** One line per track; null when no track yields a value, missing values shown as [notReported]. */
private fun List<PlaybackTrack>.selectedValues(
    capabilities: PlayerCapabilities,
    notReported: String,
    pick: (PlaybackTrack, SubtitleTrackMetadata?) -> String?,
): String? = map { track -> pick(track, capabilities.subtitleMetadata[track.id]) }
    .takeIf { values -> values.any { it != null } }
    ?.joinToString("\n") { it ?: notReported }

/**
 * A null event gives null. Otherwise count, text, bitmap and the formatted position fill the cue
 * string resource in that order.
 */
@Composable
private fun subtitleCueLabel(event: SubtitleCueEvent?): String? = event?.let { cue ->
    stringResource(
        R.string.cplayer_subtitle_cue_value,
        cue.count,
        cue.text,
        cue.bitmap,
        diagnosticDuration(cue.positionMs, LocalConfiguration.current.locales[0]),
    )
}
