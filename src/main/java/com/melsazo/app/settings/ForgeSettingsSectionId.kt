/*
 * Identifies each grouped Settings section; ForgeSettingsSectionSpec refers to sections through
 * it.
 */
package com.melsazo.app.settings

/** Grouped Settings sections. */
enum class ForgeSettingsSectionId {
	General,
	Language,
	Playback,
	Connections,
	Library,
	About,
}
