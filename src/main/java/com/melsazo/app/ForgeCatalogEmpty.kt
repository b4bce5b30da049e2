/*
 * Enumerates the distinct empty states a catalog listing can report.
 */
package com.melsazo.app

enum class ForgeCatalogEmpty {
    NoResults,
    NoFavorites,
    NothingToContinue,
    NoWatched,
    NoItems,
}
