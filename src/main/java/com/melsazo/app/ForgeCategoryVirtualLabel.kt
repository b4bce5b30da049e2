package com.melsazo.app

/**
 * Labels of the management-only virtual categories. ManagerStrings and LockStrings read their
 * labels by ordinal, so the order must match those lists.
 */
enum class ForgeCategoryVirtualLabel {
    AllChannels,
    AllMovies,
    AllSeries,
    Favorites,
    Recent,
    ContinueWatching,
    Watched,
}
