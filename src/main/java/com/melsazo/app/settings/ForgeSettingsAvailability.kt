package com.melsazo.app.settings

/** Which parent Settings sections have wired rows/routes. */
data class ForgeSettingsAvailability(
	val wiredGeneralSettings: Set<ForgeGeneralSetting> = emptySet(),
	val hasConnectionsEntry: Boolean = false,
	val hasThirdPartyLicenses: Boolean = false,
	val hasCategoryManager: Boolean = false,
	val hasPlayback: Boolean = false,
)
