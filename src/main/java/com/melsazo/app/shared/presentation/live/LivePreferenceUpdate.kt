/*
 * Result of a live preference change: Success carries the updated screen and favorite state, and
 * Failure carries nothing.
 */
package com.melsazo.app.shared.presentation.live

sealed interface LivePreferenceUpdate {
    data class Success(
        val screen: LiveCatalogScreen,
        val isFavorite: Boolean,
    ) : LivePreferenceUpdate

    data object Failure : LivePreferenceUpdate
}
