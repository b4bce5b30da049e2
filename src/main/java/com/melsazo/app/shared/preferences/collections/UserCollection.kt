package com.melsazo.app.shared.preferences.collections

import com.melsazo.app.shared.domain.connection.ConnectionId

/**
 * A user-owned, ordered list of item entries within one connection.
 */
data class UserCollection(
    val id: CollectionId,
    val connectionId: ConnectionId,
    val name: String,
    val order: Int,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val entries: List<CollectionEntry>,
) {
    /**
     * Linear scan comparing refs by equality; an empty collection always returns false.
     */
    fun contains(ref: CollectionItemRef): Boolean = entries.any { it.ref == ref }
}
