/*
 * Keeps the chosen app language only in a field, starting at System unless given, so nothing
 * persists past this instance.
 */
package com.melsazo.app.i18n

class InMemoryAppLanguageStore(
    private var value: AppLanguage = AppLanguage.System,
) : AppLanguageStore {
    override fun read(): AppLanguage = value

    override fun write(language: AppLanguage) {
        value = language
    }
}
