/*
 * Persists the app language as its storageValue string in a private SharedPreferences file and
 * rebuilds it through AppLanguage.fromStorage on every read.
 */
package com.melsazo.app.i18n

import android.content.Context
import android.content.SharedPreferences

class SharedPrefsAppLanguageStore(context: Context) : AppLanguageStore {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * When the key was never written, getString returns null and that null is passed straight to
     * fromStorage.
     */
    override fun read(): AppLanguage = AppLanguage.fromStorage(prefs.getString(KEY, null))

    override fun write(language: AppLanguage) {
        // apply() commits to disk in the background, but the in-memory preferences update at once,
        // so an immediate read sees the new value.
        prefs.edit().putString(KEY, language.storageValue).apply()
    }

    private companion object {
        const val FILE = "melsazo_ui_language"
        const val KEY = "ui_language"
    }
}
