/*
 * Stores boolean settings in a private SharedPreferences file, so values survive process restarts.
 */
package com.melsazo.app.settings

import android.content.Context

class SharedPrefsForgeKeyValueStore(context: Context) : ForgeKeyValueStore {
    /**
     * Uses the application context, so the store does not hold on to a shorter-lived context.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences(FILE, Context.MODE_PRIVATE)

    override fun getBoolean(key: String, default: Boolean): Boolean {
        return prefs.getBoolean(key, default)
    }

    override fun putBoolean(key: String, value: Boolean) {
        // `apply` makes the value readable at once and writes it to disk asynchronously.
        prefs.edit().putBoolean(key, value).apply()
    }

    private companion object {
        const val FILE = "melsazo_ui_settings"
    }
}
