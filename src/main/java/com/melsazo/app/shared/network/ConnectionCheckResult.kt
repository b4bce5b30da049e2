package com.melsazo.app.shared.network

sealed interface ConnectionCheckResult {
    data object M3uSuccess : ConnectionCheckResult

    data class XtreamSuccess(val summary: XtreamAccountSummary) : ConnectionCheckResult

    /** A server-issued credential rejection is not itself a device or transport fault. */
    data object XtreamCredentialsRejected : ConnectionCheckResult

    data class Failure(val error: ConnectionCheckError) : ConnectionCheckResult

    /**
     * Kept apart from Failure so that a cancelled check is not reported as an error.
     */
    data object Cancelled : ConnectionCheckResult
}
