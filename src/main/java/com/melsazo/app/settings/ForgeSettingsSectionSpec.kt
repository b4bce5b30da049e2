package com.melsazo.app.settings

import androidx.annotation.StringRes

/**
 * Each section supplies its own availability test over the shared flags.
 */
data class ForgeSettingsSectionSpec(
	val id: ForgeSettingsSectionId,
	@param:StringRes val titleRes: Int,
	/** When false, omit the parent section. */
	val isAvailable: (ForgeSettingsAvailability) -> Boolean,
)
