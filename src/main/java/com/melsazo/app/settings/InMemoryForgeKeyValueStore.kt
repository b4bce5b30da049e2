/*
 * Keeps boolean settings in a HashMap for the life of this instance, and unset keys return the
 * caller's default.
 */
package com.melsazo.app.settings

class InMemoryForgeKeyValueStore : ForgeKeyValueStore {
    private val values = HashMap<String, Boolean>()

    override fun getBoolean(key: String, default: Boolean): Boolean {
        return values[key] ?: default
    }

    override fun putBoolean(key: String, value: Boolean) {
        values[key] = value
    }
}
