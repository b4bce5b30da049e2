/*
 * Saves a picture scale as the stored device picture mode, for a still-accepted presentation.
 */
package com.melsazo.app

import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.playback.CapabilityAttempt
import com.melsazo.app.playback.PictureScale
import com.melsazo.app.shared.playback.PlaybackSource
import com.melsazo.app.shared.preferences.player.PictureMode
import com.melsazo.app.shared.preferences.player.PlayerPreferencesRepository

internal suspend fun applyPictureScale(
    controller: AndroidPlayerController,
    token: CapabilityAttempt,
    source: PlaybackSource,
    repository: PlayerPreferencesRepository?,
    scale: PictureScale,
) {
    if (!controller.acceptsPresentation(token, source)) return
    // valueOf needs a PictureMode with the same name as the scale and throws otherwise; a null
    // repository skips the save.
    repository?.updateDevice { it.copy(pictureMode = PictureMode.valueOf(scale.name)) }
}
