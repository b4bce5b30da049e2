/*
 * Wraps the repository's set method as a plain function taking a setting and a flag.
 */
package com.melsazo.app

import com.melsazo.app.settings.ForgeGeneralPreferencesRepository
import com.melsazo.app.settings.ForgeGeneralSetting

internal class GeneralSettingSetter(
    repository: ForgeGeneralPreferencesRepository,
) : (ForgeGeneralSetting, Boolean) -> Unit by repository::set
