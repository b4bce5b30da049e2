package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.parental.ParentalCatalogAccess

internal suspend fun unlockParentalCategory(
    action: TvParentalCategoryAction,
    access: ParentalCatalogAccess,
    pending: MutableState<TvParentalCategoryAction?>,
    code: String,
): ForgeParentalOutcome {
    // Only the action that is still pending, by identity, may be unlocked.
    if (pending.value !== action || !action.valid()) {
        // A stale or invalid action never reaches the control and is reported as
        // SecurityUnavailable.
        return ForgeParentalOutcome.SecurityUnavailable
    }
    return forgeParentalOutcome(access.control.unlock(action.id, code))
}
