/*
 * Holds one immutable snapshot of the cinematic player: its kind, playback status, optional media
 * and timeline details, per-action capabilities, and error, retry and buffering data.
 */
package com.melsazo.app

/**
 * Because it is a data class, copy() derives updated snapshots.
 */
internal data class CinematicPlayerState(
    val kind: CinematicPlayerKind,
    val status: CinematicPlaybackStatus,
    val live: CinematicLiveInfo? = null,
    val vod: CinematicVodInfo? = null,
    val episode: CinematicEpisodeInfo? = null,
    val timeline: CinematicTimelineInput? = null,
    val capabilities: Map<CinematicAction, CinematicCapability> = emptyMap(),
    val errorMessage: String? = null,
    val retryAttempt: Int? = null,
    val retryLimit: Int? = null,
    val recoveryCountdown: Long? = null,
    val recoveryTitle: String? = null,
    val recoveryNotice: String? = null,
    val bufferingForMs: Long = 0,
    val bufferedPercent: Int? = null
)
