/*
 * Models each state a connections screen can take as one sealed interface, so a when over it must
 * cover every case. Four states carry no data; List and Form carry rows, selection, per-connection
 * test results and field errors, with empty maps and Idle as defaults.
 */
package com.melsazo.app.shared.presentation.connection

import com.melsazo.app.shared.domain.connection.ConnectionField
import com.melsazo.app.shared.domain.connection.ConnectionId

sealed interface ConnectionScreen {
    data object Loading : ConnectionScreen
    data object Empty : ConnectionScreen
    data object RecoverableError : ConnectionScreen
    data object TypePicker : ConnectionScreen

    /** [selectedId] is the currently selected connection. */
    data class List(
        val profiles: kotlin.collections.List<ConnectionRow>,
        val selectedId: ConnectionId?,
        val tests: Map<ConnectionId, ConnectionTestState> = emptyMap(),
    ) : ConnectionScreen

    /** [errors] are field errors keyed by field.
     *  [test] holds the connection test result. */
    data class Form(
        val value: ConnectionForm,
        val errors: Map<ConnectionField, String> = emptyMap(),
        val test: ConnectionTestState = ConnectionTestState.Idle,
    ) : ConnectionScreen

    /**
     * Holds the whole row awaiting deletion, not just its id.
     */
    data class ConfirmDelete(val profile: ConnectionRow) : ConnectionScreen
}
