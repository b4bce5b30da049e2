package com.melsazo.app.i18n

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList

import java.util.Locale

/**
 * The app language mechanism: [wrap] applies the stored locale to a base context,
 * [preference] reads the stored choice synchronously and [effective] maps System to
 * a supported system locale or the English US fallback.
 */
object AppLocale {

    /**
     * Injectable persistence (default: SharedPreferences), replaceable via [installStore].
     */
    @Volatile private var store: AppLanguageStore? = null

    /**
     * The first caller's context builds the default store, which is then reused for every later
     * context.
     */
    private fun storeFor(context: Context): AppLanguageStore =
        store ?: SharedPrefsAppLanguageStore(context).also { store = it }

    /** Install the persistence backend. */
    fun installStore(newStore: AppLanguageStore) { store = newStore }

    /** Synchronously read the stored preference (installed store, else SharedPreferences). */
    fun preference(context: Context): AppLanguage = storeFor(context).read()

    /**
     * Effective language: stored preference when set, else the system locale (de/en/es/fr/it/pt),
     * else the English US fallback.
     */
    fun effective(context: Context): AppLanguage =
        AppLanguageResolver.resolve(
            preference = preference(context),
            systemLocales = systemLocales(context.applicationContext),
        )

    /** Persist the selection. */
    fun setLanguage(context: Context, language: AppLanguage) {
        // This only persists the choice. The UI keeps its language until the activity is
        // recreated.
        storeFor(context).write(language)
    }

    /**
     * Apply a new language by recreating [activity], but only when no playback is active.
     * Returns true when it recreated.
     */
    fun applyIfIdle(activity: Activity, isPlaybackActive: Boolean): Boolean {
        // During playback nothing is recreated and false is returned, so the caller has to apply
        // the language later.
        if (isPlaybackActive) return false
        activity.recreate()
        return true
    }

    /**
     * Apply the stored locale to [base] for an Activity/Application attachBaseContext.
     * Returns [base] unchanged when the preference is System or cannot be read.
     */
    fun wrap(base: Context): Context {
        // A failed read and a System preference (null locale) both return base untouched.
        val locale = try {
            preference(base).toLocale()
        } catch (e: Exception) {
            null
        } ?: return base.also { systemLocales(it).firstOrNull()?.let { system -> Locale.setDefault(system) } }
        // ForgeFormats defaults to Locale.getDefault(), so its numbers follow the chosen language.
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        // LocaleList exists from API 24; older versions only take the single deprecated locale
        // field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocales(LocaleList(locale))
        } else {
            @Suppress("DEPRECATION")
            config.locale = locale
        }
        // Carry the locale's layout direction on the configuration as well.
        config.setLayoutDirection(locale)
        // The configuration is a copy, so base keeps its own and a new context is returned.
        return base.createConfigurationContext(config)
    }

    /** All system locales in priority order (API 24+ LocaleList, else the single configured locale). */
    private fun systemLocales(context: Context): List<Locale> {
        val configuration = context.resources.configuration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val list = configuration.locales
            // Priority order is kept because the resolver takes the first match.
            return (0 until list.size()).map { list[it] }
        }
        @Suppress("DEPRECATION")
        return listOf(configuration.locale)
    }
}
