/*
 * Stores one nullable encoded string per category scope, read as a flow and changed by
 * transforming the current value.
 */
package com.melsazo.app.shared.preferences.category

import com.melsazo.app.shared.preferences.live.ConnectionPreferencesCleanup
import kotlinx.coroutines.flow.Flow

interface CategoryPreferencesStore : ConnectionPreferencesCleanup {
    fun observe(scope: CategoryScope): Flow<String?>

    suspend fun update(scope: CategoryScope, transform: (String?) -> String?)
}
