/*
 * Defines the category preference operations a screen needs for one CategoryScope. observe streams
 * the scope's preferences, and each suspend call renames, restores, hides, pins or moves one
 * category, or resets the order or everything.
 */
package com.melsazo.app

import com.melsazo.app.shared.preferences.category.CategoryEntry
import com.melsazo.app.shared.preferences.category.CategoryMove
import com.melsazo.app.shared.preferences.category.CategoryPreferences
import com.melsazo.app.shared.preferences.category.CategoryScope
import kotlinx.coroutines.flow.Flow

/** The category preference operations the manager screens use; see forgeCategoryPreferencesGateway. */
interface ForgeCategoryPreferencesGateway {
    fun observe(scope: CategoryScope): Flow<CategoryPreferences>

    suspend fun rename(scope: CategoryScope, category: CategoryEntry, alias: String)

    suspend fun restoreName(scope: CategoryScope, category: CategoryEntry)

    suspend fun setHidden(scope: CategoryScope, category: CategoryEntry, hidden: Boolean)

    suspend fun setPinned(scope: CategoryScope, category: CategoryEntry, pinned: Boolean)

    /**
     * Takes the list being shown together with the entry and a direction, so a move is made
     * relative to that list.
     */
    suspend fun move(
        scope: CategoryScope,
        categories: List<CategoryEntry>,
        category: CategoryEntry,
        direction: CategoryMove,
    )

    suspend fun resetOrder(scope: CategoryScope)

    suspend fun restoreAll(scope: CategoryScope)
}
