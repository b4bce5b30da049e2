/*
 * Passes each emitted CategoryPreferences to a callback held in a Compose State, together with a
 * connection id fixed at construction, which may be null.
 */
package com.melsazo.app

import androidx.compose.runtime.State

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.category.CategoryPreferences

import kotlinx.coroutines.flow.FlowCollector

private class ObserveCategoryPreferencesCollector(
    private val connectionId: ConnectionId?,
    private val applyPreferences: State<suspend (ConnectionId?, CategoryPreferences) -> Unit>,
) : FlowCollector<CategoryPreferences> {
    override suspend fun emit(value: CategoryPreferences) {
        // The State is read on every emit, so replacing the callback after collection starts
        // redirects the later values.
        applyPreferences.value(
            connectionId,
            value,
        )
    }
}
