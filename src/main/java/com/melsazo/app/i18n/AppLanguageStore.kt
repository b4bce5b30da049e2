package com.melsazo.app.i18n

/**
 * Synchronous persistence of the language preference.
 */
interface AppLanguageStore {
    /**
     * This must be synchronous because wrap reads it during attachBaseContext.
     */
    fun read(): AppLanguage
    fun write(language: AppLanguage)
}
