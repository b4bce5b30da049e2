package com.melsazo.app

/** Outcome of saving the staged lock changes. */
sealed interface ForgeLockSaveResult {
    /** Everything was saved. */
    data object Saved : ForgeLockSaveResult

    /** Saved only in part; [outcome] describes the result. */
    data class Partial(val outcome: ForgeParentalOutcome) : ForgeLockSaveResult

    /** Save was refused; [outcome] describes the result. */
    data class Refused(val outcome: ForgeParentalOutcome) : ForgeLockSaveResult
}
