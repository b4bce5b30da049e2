/*
 * Keeps the general toggles in a StateFlow mirrored to a ForgeKeyValueStore. Construction reads
 * every setting from the store, falling back to its default; set writes the store first, then
 * publishes an updated copy. from returns one process-wide instance built on
 * SharedPrefsForgeKeyValueStore.
 */
package com.melsazo.app.settings

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Holds the general toggles in a flow backed by the key-value store. */
class ForgeGeneralPreferencesRepository(
    private val store: ForgeKeyValueStore,
) {
    /**
     * load runs during construction, so the store is read once, before any subscriber sees a
     * value.
     */
    private val state = MutableStateFlow(load())
    val preferences: StateFlow<ForgeGeneralPreferences> = state.asStateFlow()
    val current: ForgeGeneralPreferences get() = state.value

    fun set(setting: ForgeGeneralSetting, value: Boolean) {
        store.putBoolean(setting.storageKey, value)
        state.value = state.value.with(setting, value)
    }

    fun resetToDefaults() {
        // Each entry goes through set, so the store and flow are updated once per setting.
        ForgeGeneralSetting.entries.forEach { set(it, it.default) }
    }

    private fun load(): ForgeGeneralPreferences = ForgeGeneralSetting.entries.fold(
        ForgeGeneralPreferences(),
    ) { prefs, setting ->
        prefs.with(setting, store.getBoolean(setting.storageKey, setting.default))
    }

    companion object {
        @Volatile private var shared: ForgeGeneralPreferencesRepository? = null

        /**
         * The volatile read skips the lock once built; the second check stops two threads each
         * creating an instance, and later contexts are ignored.
         */
        fun from(context: Context): ForgeGeneralPreferencesRepository = shared ?: synchronized(this) {
            shared ?: ForgeGeneralPreferencesRepository(
                SharedPrefsForgeKeyValueStore(context),
            ).also { shared = it }
        }
    }
}
