package com.melsazo.app.playback

import com.melsazo.app.shared.presentation.playback.PlaybackTracks

/**
 * Read-only snapshot of what the current session can do.
 */
internal data class PlayerCapabilities(
    val attempt: CapabilityAttempt,
    val canSeek: Boolean,
    val jumps: VodJumps?,
    val speeds: List<VodSpeed>,
    val requestedSpeed: VodSpeed?,
    val effectiveSpeed: Float?,
    val pictureScales: List<PictureScale>,
    val pictureScale: PictureScale?,
    val tracks: PlaybackTracks,
    val canSelectTracks: Boolean,
    val subtitlesEnabled: Boolean?,
    val subtitleKinds: Map<String, SubtitleKind>,
    val canStyleSubtitles: Boolean,
    val effectiveSubtitleStyle: SubtitleTextStyle?,
    val ended: Boolean = false,
    val canToggle: Boolean = false,
    val subtitleMetadata: Map<String, SubtitleTrackMetadata> = emptyMap(),
)
