package com.melsazo.app.settings

import com.melsazo.app.shared.preferences.player.AccountPlayerPreferences
import com.melsazo.app.shared.preferences.player.DevicePlayerPreferences
import com.melsazo.app.shared.preferences.player.SubtitleStylePreferences

/**
 * Pure helpers that build the next modeled playback-preference values from a user edit.
 */
object ForgePlaybackEdits {
	/** Returns [p] with [change] applied to its subtitle style. */
	fun style(
		p: DevicePlayerPreferences,
		change: (SubtitleStylePreferences) -> SubtitleStylePreferences,
	): DevicePlayerPreferences = p.copy(subtitleStyle = change(p.subtitleStyle))

	/** Account default audio language. */
	fun audioLanguage(p: AccountPlayerPreferences, tag: String?): AccountPlayerPreferences =
		p.copy(audioLanguage = tag)

	/** Account default subtitle language. */
	fun subtitleLanguage(p: AccountPlayerPreferences, tag: String?): AccountPlayerPreferences =
		p.copy(subtitleLanguage = tag)

	/** Whether a custom (non-original) subtitle style applies, for rendering. */
	fun customStyleApplies(style: SubtitleStylePreferences): Boolean = !style.useOriginalStyle

	/** Background-opacity percent (0..100) mapped to a 0f..1f preview alpha. */
	fun previewBackgroundAlpha(style: SubtitleStylePreferences): Float =
		style.backgroundOpacityPercent.coerceIn(0, 100) / 100f
}
