/*
 * Immutable bundle of what a cinematic panel can show: audio and subtitle options, subtitle
 * styling, picture mode, speeds, video quality and diagnostics.
 */
package com.melsazo.app

/**
 * Every field has a default, so callers set only what their panel uses.
 */
internal data class CinematicPanelContent(
    val audio: List<CinematicOption> = emptyList(),
    val subtitles: List<CinematicOption> = emptyList(),
    val subtitleStyle: CinematicSubtitleStyle = CinematicSubtitleStyle(),
    val pictureMode: CinematicPictureMode = CinematicPictureMode.Fit,
    val speeds: List<Float> = CinematicDefaultSpeeds,
    val speed: Float = 1f,
    val fullSubtitleStyle: List<CinematicOption>? = null,
    val subtitleValueTitle: String = "",
    val subtitleValues: List<CinematicOption> = emptyList(),
    val subtitleNotes: List<String> = emptyList(),
    val videoQuality: List<CinematicOption> = emptyList(),
    val effectiveVideoQuality: String? = null,
    val diagnostics: Map<CinematicDiagField, CinematicDiagValue> = emptyMap(),
)
