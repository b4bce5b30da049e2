/*
 * Lists seven load states; only Error carries data, the recoverable error kind behind it.
 */
package com.melsazo.app

/** Shared async-load presentation contract. */
sealed interface ForgeLoadState {
    data object Initial : ForgeLoadState

    data object Refreshing : ForgeLoadState

    data object Partial : ForgeLoadState

    data object Ready : ForgeLoadState

    data object Empty : ForgeLoadState

    data class Error(
        val kind: ForgeRecoverableErrorKind,
    ) : ForgeLoadState

    data object Cancelled : ForgeLoadState
}
