package com.melsazo.app

/** The phases of the parental-access dialog flow. */
sealed interface ForgeParentalPhase {
    data object Input : ForgeParentalPhase
    data object Submitting : ForgeParentalPhase
    /** A recovery code to show, and whether the viewer marked it as saved. */
    class ShowCode(val code: ForgeRecoveryCode, val saved: Boolean = false) : ForgeParentalPhase
    /**
     * ShowCode, being a plain class, compares by identity, so a copy with the same code is
     * unequal.
     */
    data object Done : ForgeParentalPhase
    data class Failed(val failure: ForgeParentalFailure) : ForgeParentalPhase
}
