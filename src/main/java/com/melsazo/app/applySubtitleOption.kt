/*
 * Stores a chosen subtitle option in the device subtitle style, for the current presentation only.
 */
package com.melsazo.app

import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.playback.CapabilityAttempt
import com.melsazo.app.shared.playback.PlaybackSource
import com.melsazo.app.shared.preferences.player.PlayerPreferencesRepository

internal suspend fun applySubtitleOption(
    controller: AndroidPlayerController,
    token: CapabilityAttempt,
    source: PlaybackSource,
    repository: PlayerPreferencesRepository?,
    id: String,
) {
    // Only a still-current presentation that supports subtitle styling may change the stored style.
    if (!controller.acceptsPresentation(token, source)) return
    // A null capability state, or one without subtitle styling, stops here as well.
    if (controller.capabilities.state.value?.canStyleSubtitles != true) return
    // With a null repository nothing is saved, even when both checks pass.
    repository?.updateDevice { it.copy(subtitleStyle = it.subtitleStyle.applyCinematicOption(id)) }
}
