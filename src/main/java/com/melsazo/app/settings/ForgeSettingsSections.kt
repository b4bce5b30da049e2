/*
 * Lists the settings sections in a fixed display order, each pairing a title string resource with
 * a check against ForgeSettingsAvailability. `available` keeps the sections whose check passes,
 * and `generalRows` picks the general settings that are wired. Language and About always pass.
 * General passes only when `wiredGeneralSettings` is non-empty, so it shows exactly when
 * `generalRows` has at least one row.
 */
package com.melsazo.app.settings

import com.melsazo.app.R

object ForgeSettingsSections {
    /**
     * `filter` keeps list order, so this order is the order `available` returns.
     */
    private val specs = listOf(
        ForgeSettingsSectionSpec(
            ForgeSettingsSectionId.General,
            R.string.settings_general,
        ) { availability -> availability.wiredGeneralSettings.isNotEmpty() },
        ForgeSettingsSectionSpec(
            ForgeSettingsSectionId.Language,
            R.string.settings_language,
        ) { true },
        ForgeSettingsSectionSpec(
            ForgeSettingsSectionId.Playback,
            R.string.settings_playback_title,
        ) { availability -> availability.hasPlayback },
        ForgeSettingsSectionSpec(
            ForgeSettingsSectionId.Connections,
            R.string.nav_connections,
        ) { availability -> availability.hasConnectionsEntry },
        ForgeSettingsSectionSpec(
            ForgeSettingsSectionId.Library,
            R.string.category_manager_eyebrow,
        ) { availability -> availability.hasCategoryManager },
        ForgeSettingsSectionSpec(
            ForgeSettingsSectionId.About,
            R.string.settings_about,
        ) { true },
    )

    fun available(availability: ForgeSettingsAvailability): List<ForgeSettingsSectionSpec> =
        specs.filter { section -> section.isAvailable(availability) }

    /**
     * Rows follow `ForgeGeneralSetting.entries` declaration order, not the order of
     * `wiredGeneralSettings`, and a setting repeated there still yields one row.
     */
    fun generalRows(availability: ForgeSettingsAvailability): List<ForgeGeneralSetting> =
        ForgeGeneralSetting.entries.filter(availability.wiredGeneralSettings::contains)
}
