/*
 * Models the home screen as a closed set of states, so a when over HomeState must cover loading,
 * no active connection, local failure and the Ready content.
 */
package com.melsazo.app.shared.presentation.home

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionType

sealed interface HomeState {
    data object Loading : HomeState
    data object NoActiveConnection : HomeState
    data object LocalFailure : HomeState

    data class Ready(
        val connectionId: ConnectionId,
        val connectionName: String,
        val connectionType: ConnectionType,
        val shortcuts: List<HomeShortcut>,
        val continueWatching: List<HomeContinueWatchingItem>,
        val recentlyWatched: List<HomeRecentLiveItem>,
        val localDataWarning: Boolean = false,
        val historyAuthorizationPending: Boolean = false,
    ) : HomeState {
        /**
         * Prints only list sizes and the warning flag, so the connection id, name, type and
         * shortcuts never appear in the string.
         */
        override fun toString(): String =
            "HomeState.Ready(connection=[redacted], continue=${continueWatching.size}, " +
                "recent=${recentlyWatched.size}, warning=$localDataWarning)"
    }
}
