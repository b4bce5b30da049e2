/*
 * Boolean storage used by the settings; getBoolean takes the fallback value from the caller.
 */
package com.melsazo.app.settings

interface ForgeKeyValueStore {
    fun getBoolean(key: String, default: Boolean): Boolean
    fun putBoolean(key: String, value: Boolean)
}
