/*
 * Tracks one connection test from idle through testing to success, with optional account details,
 * or to failure with a message.
 */
package com.melsazo.app.shared.presentation.connection

sealed interface ConnectionTestState {
    data object Idle : ConnectionTestState
    data object Testing : ConnectionTestState
    data class Success(val accountStatus: String? = null, val expiresAt: String? = null) : ConnectionTestState
    data class Failure(val message: String) : ConnectionTestState
}
