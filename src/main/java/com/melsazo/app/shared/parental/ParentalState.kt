/*
 * Models parental configuration. Only Enabled holds the PIN and recovery verifiers, the
 * per-catalog locks, and a separate attempt counter for each verifier.
 */
package com.melsazo.app.shared.parental

import com.melsazo.app.shared.preferences.category.CategoryCatalog

sealed interface ParentalState {
    data object Unconfigured : ParentalState
    data object Disabled : ParentalState
    data class Enabled(
        val pin: ParentalVerifier,
        val recovery: ParentalVerifier,
        val locks: Map<CategoryCatalog, Set<String>> = emptyMap(),
        val pinAttempts: ParentalAttempts = ParentalAttempts(),
        val recoveryAttempts: ParentalAttempts = ParentalAttempts(),
    ) : ParentalState
}

internal const val RECOVERY_LENGTH = 20

/**
 * 32 symbols; I, L, O and U are absent.
 */
internal const val RECOVERY_ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
