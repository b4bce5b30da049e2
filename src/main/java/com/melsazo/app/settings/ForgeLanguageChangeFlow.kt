package com.melsazo.app.settings

import com.melsazo.app.i18n.AppLanguage

/**
 * App language is applied only after explicit confirmation: a request just records the pending
 * language, and only [confirm] persists and activates it.
 */
class ForgeLanguageChangeFlow(
private val persist: (AppLanguage) -> Unit,
private val onChanged: (AppLanguage) -> Unit,
) {
	var pending: AppLanguage? = null
		private set

	fun request(current: AppLanguage, target: AppLanguage): Boolean {
		// Requesting the current language clears any earlier pending choice, so it can't be
		// confirmed later.
		pending = if (target != current) target else null
		return pending != null
	}

	fun cancel() {
		pending = null
	}

	fun confirm(): AppLanguage? {
		val language = pending ?: return null
		// Cleared before the callbacks run, so a repeated confirm returns null instead of
		// persisting again.
		pending = null
		persist(language)
		onChanged(language)
		return language
	}
}
