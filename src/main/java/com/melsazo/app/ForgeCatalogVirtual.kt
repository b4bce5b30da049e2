/*
 * Enumerates four virtual catalog entries, from All to Watched.
 */
package com.melsazo.app

enum class ForgeCatalogVirtual {
    All, Favorites, ContinueWatching, Watched
}
