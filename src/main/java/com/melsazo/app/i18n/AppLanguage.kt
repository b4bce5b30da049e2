package com.melsazo.app.i18n

import java.util.Locale

/**
 * The in-app language choice. Stored by [storageValue]; resolved to a
 * [Locale] for `createConfigurationContext`.
 */
enum class AppLanguage(val storageValue: String, val tag: String?) {
    /** No explicit preference — follow the device (resolved against [fallback]). */
    System("system", null),
    /**
     * Storage values are persisted, so renaming one makes earlier saved choices decode as System.
     */
    EnUs("en-US", "en-US"),
    EsEs("es-ES", "es-ES"),
    FrFr("fr-FR", "fr-FR"),
    DeDe("de-DE", "de-DE"),
    ItIt("it-IT", "it-IT"),
    PtPt("pt-PT", "pt-PT"),
    PtBr("pt-BR", "pt-BR");

    /** Concrete = a real language the UI can be rendered in (everything but System). */
    val isConcrete: Boolean get() = tag != null

    /**
     * System has no tag and yields null, which wrap reads as "leave the context unchanged".
     */
    fun toLocale(): Locale? = tag?.let(Locale::forLanguageTag)

    companion object {
        /** When System is stored, the effective language defaults to English US. */
        val fallback: AppLanguage = EnUs

        /** The seven concrete languages, in declaration order. */
        val concrete: List<AppLanguage> = entries.filter { it.isConcrete }

        /** Decode a stored value; anything unknown/blank is [System]. */
        fun fromStorage(value: String?): AppLanguage {
            // Underscores become hyphens and matching ignores case, so "pt_BR" and "PT-br" both
            // decode to PtBr. Blank or unknown text matches nothing.
            val v = value?.trim()?.replace('_', '-') ?: return System
            return entries.firstOrNull { it.storageValue.equals(v, ignoreCase = true) } ?: System
        }
    }
}
