/*
 * Keeps per-scope category customizations (alias, hidden, pinned, order) as an encoded string in a
 * store and returns them decoded. Every edit goes through update, which decodes the stored string,
 * applies a transform and re-encodes only if the value changed. Per-category edits pass through
 * change first, which skips virtual categories.
 */
package com.melsazo.app.shared.preferences.category

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.live.ConnectionPreferencesCleanup
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class CategoryPreferencesRepository(private val store: CategoryPreferencesStore) :
    ConnectionPreferencesCleanup {
    /**
     * distinctUntilChanged drops emissions whose decoded value equals the previous one, even when
     * the raw string differs.
     */
    fun observe(scope: CategoryScope): Flow<CategoryPreferences> =
        store.observe(scope).map(CategoryPreferencesCodec::decode).distinctUntilChanged()

    suspend fun get(scope: CategoryScope): CategoryPreferences = observe(scope).first()

    suspend fun rename(scope: CategoryScope, category: CategoryEntry, alias: String) {
        val normalized = alias.trim()
        // Blank aliases throw IllegalArgumentException: "  " trims to "" and fails, while "  News
        // " is saved as "News".
        require(normalized.isNotEmpty())
        change(scope, category) { it.copy(alias = normalized) }
    }

    suspend fun restoreName(scope: CategoryScope, category: CategoryEntry) =
        change(scope, category) { it.copy(alias = null) }

    suspend fun setHidden(scope: CategoryScope, category: CategoryEntry, hidden: Boolean) =
        change(scope, category) { it.copy(hidden = hidden) }

    suspend fun setPinned(scope: CategoryScope, category: CategoryEntry, pinned: Boolean) =
        change(scope, category) { it.copy(pinned = pinned) }

    suspend fun move(
        scope: CategoryScope,
        categories: List<CategoryEntry>,
        category: CategoryEntry,
        direction: CategoryMove,
    ) = update(scope) { it.moved(categories, category, direction) }

    suspend fun resetOrder(scope: CategoryScope) = update(scope) { it.copy(order = emptyList()) }

    /**
     * Writes null whatever the current value is, which drops every customization and the order for
     * this scope at once.
     */
    suspend fun restoreAll(scope: CategoryScope) = store.update(scope) { null }

    override suspend fun clearConnection(connectionId: ConnectionId) {
        store.clearConnection(connectionId)
    }

    private suspend fun change(
        scope: CategoryScope,
        category: CategoryEntry,
        transform: (CategoryCustomization) -> CategoryCustomization,
    ) {
        // Virtual categories are silently ignored, so rename, hide and pin do nothing for them.
        if (category.isVirtual) return
        update(scope) { it.customize(category, transform) }
    }

    private suspend fun update(
        scope: CategoryScope,
        transform: (CategoryPreferences) -> CategoryPreferences,
    ) {
        store.update(scope) { encoded ->
            val current = CategoryPreferencesCodec.decode(encoded)
            val updated = transform(current)
            // When nothing changed, the original string is returned as it was, not re-encoded.
            if (updated == current) encoded else CategoryPreferencesCodec.encode(updated)
        }
    }
}
