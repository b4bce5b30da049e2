package com.melsazo.app.shared.preferences.player

/**
 * Player preferences stored per account.
 *
 * @property audioLanguage language tag to prefer for audio selection; null =
 *           player default.
 * @property subtitleLanguage language tag to prefer for text tracks; null =
 *           no preference.
 * @property subtitleMode how subtitle tracks are selected.
 * @property autoplayNextEpisode whether a series episode starts the next one
 *           automatically when it finishes.
 */
data class AccountPlayerPreferences(
    val audioLanguage: String? = null,
    val subtitleLanguage: String? = null,
    val subtitleMode: SubtitleMode = SubtitleMode.Auto,
    val autoplayNextEpisode: Boolean = false,
)
