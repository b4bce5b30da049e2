package com.melsazo.app

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.parental.ParentalControl
import com.melsazo.app.shared.parental.ParentalDecision
import com.melsazo.app.shared.parental.ParentalTarget

/** One gated category action for the duration of a decision. */
class TvParentalCategoryAction(
    val id: ConnectionId,
    val target: ParentalTarget.Category,
    /** Whether the caller's provider/content scope is still current — checked before
        every authorization and again before the selection becomes visible. */
    val valid: () -> Boolean,
    private val select: suspend () -> Unit,
) {
    suspend fun decision(control: ParentalControl): ParentalDecision {
        // A stale scope never reaches control.authorize.
        if (!valid()) return ParentalDecision.SecurityUnavailable
        return control.authorize(id, target)
    }

    /** Authorizes, refreshes, then re-authorizes before selecting; stops as soon as
        access is denied or the scope is no longer valid. */
    suspend fun resume(control: ParentalControl, refresh: suspend () -> Unit) {
        if (decision(control) != ParentalDecision.Allowed || !valid()) return
        // Refresh runs only once access is granted and may change the scope, hence the second
        // check below.
        refresh()
        if (decision(control) != ParentalDecision.Allowed || !valid()) return
        // Reached only after two Allowed decisions and a valid scope.
        select()
    }
}
