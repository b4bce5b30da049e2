package com.melsazo.app.shared.preferences.player

/**
 * Preferences that describe the viewing device rather than an account.
 *
 * @property pictureMode how video fits the frame.
 * @property subtitleStyle appearance of caption text.
 * @property skipBackwardSeconds rewind step in seconds.
 * @property skipForwardSeconds forward step in seconds.
 */
data class DevicePlayerPreferences(
    val pictureMode: PictureMode = PictureMode.Fit,
    val subtitleStyle: SubtitleStylePreferences = SubtitleStylePreferences(),
    val skipBackwardSeconds: Int = 10,
    val skipForwardSeconds: Int = 10,
)
