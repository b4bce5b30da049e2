package com.melsazo.app.i18n

import java.util.Locale

/**
 * Pure, synchronous language resolution from a preference plus the system
 * locale list.
 */
object AppLanguageResolver {
    /**
     * Resolve the effective concrete language.
     *
     * - An explicit [preference] always wins.
     * - [AppLanguage.System] follows the first system locale we support; if none
     *   match (or the list is empty) it falls back to [AppLanguage.fallback].
     */
    fun resolve(preference: AppLanguage, systemLocales: List<Locale>): AppLanguage {
        // An explicit choice returns at once, without looking at the system locales.
        if (preference.isConcrete) return preference
        for (locale in systemLocales) {
            // The first supported locale in list order wins. For example, [ja, fr, en] resolves to
            // FrFr.
            matchSystem(locale)?.let { return it }
        }
        // This line is also reached when the list is empty.
        return AppLanguage.fallback
    }

    /** Map a system [locale] to one of the concrete languages, else null. */
    internal fun matchSystem(locale: Locale): AppLanguage? = when (locale.language.lowercase()) {
        "en" -> AppLanguage.EnUs
        "es" -> AppLanguage.EsEs
        "fr" -> AppLanguage.FrFr
        "de" -> AppLanguage.DeDe
        "it" -> AppLanguage.ItIt
        "pt" -> if (locale.country.equals("BR", ignoreCase = true)) AppLanguage.PtBr
        else AppLanguage.PtPt
        else -> null
    }
}
