package com.melsazo.app.settings

import com.melsazo.app.i18n.AppLanguage
import com.melsazo.app.i18n.AppLanguageResolver
import java.util.Locale

/**
 * Maps a device [Locale] to the app language whose resource bucket serves it.
 *
 * Portuguese splits by country (Brazil vs. everything else); en/es/fr/de/it map by language
 * alone. Any other language falls to the default bucket, reported as null.
 */
object ForgeResourceBuckets {
    /** @return the bucket app language for [locale], or null for the default bucket. */
    fun androidBucketFor(locale: Locale): AppLanguage? = when (locale.language.lowercase(Locale.ROOT)) {
        "en" -> AppLanguage.EnUs
        "es" -> AppLanguage.EsEs
        "fr" -> AppLanguage.FrFr
        "de" -> AppLanguage.DeDe
        "it" -> AppLanguage.ItIt
        "pt" -> if (locale.country.equals("BR", ignoreCase = true)) AppLanguage.PtBr else AppLanguage.PtPt
        else -> null
    }

    /** Whether [AppLanguageResolver]'s resolution of [locale] matches its resource bucket. */
    fun resolverMatchesResources(locale: Locale): Boolean {
        // Resolves System against this one locale, so only the device locale decides the result.
        val resolved = AppLanguageResolver.resolve(AppLanguage.System, listOf(locale))
        // A null bucket means the default resources, so it is compared as AppLanguage.fallback.
        val resourced = androidBucketFor(locale) ?: AppLanguage.fallback
        return resolved == resourced
    }
}
