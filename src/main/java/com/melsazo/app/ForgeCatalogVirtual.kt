package com.melsazo.app

/**
 * Four fixed entries; any exhaustive when must handle every one of them.
 */
internal enum class ForgeCatalogVirtual {
    All, Favorites, ContinueWatching, Watched
}
