/*
 * Enumerates the kinds of category the guide can show.
 */
package com.melsazo.app.shared.epg

enum class GuideCategoryKind {
    AllChannels,
    Favorites,
    RecentlyWatched,
    Provider,
}
