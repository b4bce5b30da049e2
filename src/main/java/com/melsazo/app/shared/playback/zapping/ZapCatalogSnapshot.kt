/*
 * Turns a live catalog into ZapChannel rows and answers list() per ZapScope: the All and Favorites
 * lists are built once at construction, while a Category list is filtered on each call. Hidden
 * category ids shape both the All and Category results.
 */
package com.melsazo.app.shared.playback.zapping

import com.melsazo.app.shared.catalog.live.LiveCatalog
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.domain.connection.ConnectionId

/**
 * Immutable channel-list projection of an authorized live catalog, used by pure zapping logic.
 */
class ZapCatalogSnapshot(
    val connectionId: ConnectionId,
    channels: List<ZapChannel>,
    val favorites: List<LiveChannelId> = emptyList(),
    val hiddenCategoryIds: Set<LiveCategoryId> = emptySet(),
    val revision: Long = 0,
) {
    val channels: List<ZapChannel> = channels

    /**
     * Keyed by channel id; if two rows share an id, associateBy keeps the later one.
     */
    internal val byId = channels.associateBy { it.id }
    /**
     * Checks only the primary categoryId, so a channel is dropped here even if one of its
     * additional categories is visible.
     */
    internal val all = channels.filter { it.categoryId !in hiddenCategoryIds }
    /**
     * Keeps first-occurrence favorite order and drops ids with no channel: favorites [b, a, b, z]
     * with z absent yields channels b, a.
     */
    internal val favoriteChannels =
        favorites
            .distinct()
            .mapNotNull { byId[it] }

    /** Returns the deterministic ordered list backing one channel-list scope, excluding hidden categories. */
    internal fun list(scope: ZapScope): List<ZapChannel> =
        when (scope) {
            ZapScope.All -> all
            ZapScope.Favorites -> favoriteChannels
            is ZapScope.Category ->
                if (scope.id in hiddenCategoryIds) {
                    emptyList()
                } else {
                    // Matches the primary or an additional category, so a channel whose primary
                    // category is hidden still appears under a visible category it also belongs
                    // to.
                    channels.filter { it.inCategory(scope.id) }
                }
        }

    override fun toString(): String = "ZapCatalogSnapshot(connection=$connectionId, channels=${channels.size}, revision=$revision)"

    companion object {
        /** Projects an authorized live catalog into a snapshot. */
        fun from(
            connectionId: ConnectionId,
            authorized: LiveCatalog,
            favorites: List<LiveChannelId> = emptyList(),
            hiddenCategoryIds: Set<LiveCategoryId> = emptySet(),
            revision: Long = 0,
        ): ZapCatalogSnapshot =
            ZapCatalogSnapshot(
                connectionId = connectionId,
                channels =
                    authorized.channels.map {
                        ZapChannel(
                            id = it.id,
                            number = it.order,
                            categoryId = it.categoryId,
                            additionalCategoryIds = it.additionalCategoryIds,
                        )
                    },
                favorites = favorites,
                hiddenCategoryIds = hiddenCategoryIds,
                revision = revision,
            )
    }
}
