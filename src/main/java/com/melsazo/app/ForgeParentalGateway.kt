package com.melsazo.app

import com.melsazo.app.shared.domain.connection.ConnectionId

import com.melsazo.app.shared.parental.ParentalSettings
import com.melsazo.app.shared.preferences.category.CategoryEntry
import com.melsazo.app.shared.preferences.category.CategoryScope

/**
 * The parental gate's seam into the security engine. The UI speaks only this
 * interface; PIN checks, throttling and recovery results arrive as
 * [ForgeParentalOutcome].
 */
interface ForgeParentalGateway {
    /** Settings snapshot for a connection. */
    suspend fun settings(connectionId: ConnectionId): ParentalSettings

    /**
     * Setup expects a code, so this must return a RecoveryCode outcome; a plain Success counts as
     * not confirmed.
     */
    suspend fun enable(
        connectionId: ConnectionId,
        pin: String,
    ): ForgeParentalOutcome

    suspend fun unlock(
        connectionId: ConnectionId,
        pin: String,
    ): ForgeParentalOutcome

    suspend fun changePin(
        connectionId: ConnectionId,
        currentPin: String,
        newPin: String,
    ): ForgeParentalOutcome

    /**
     * The new code must come back as a RecoveryCode outcome for the flow to show it.
     */
    suspend fun rotateRecoveryCode(
        connectionId: ConnectionId,
        pin: String,
    ): ForgeParentalOutcome

    /**
     * Recover also expects a code in return; a plain Success fails the flow.
     */
    suspend fun recover(
        connectionId: ConnectionId,
        recoveryCode: String,
        newPin: String,
    ): ForgeParentalOutcome

    /**
     * Disable expects no code; a stray RecoveryCode outcome is treated as success and never shown.
     */
    suspend fun disable(
        connectionId: ConnectionId,
        pin: String,
    ): ForgeParentalOutcome

    suspend fun setCategoryLocks(
        scope: CategoryScope,
        categories: Collection<CategoryEntry>,
        locked: Boolean,
        pin: String,
    ): ForgeParentalOutcome

    /** Synchronous lock. */
    fun lockNow()
}
