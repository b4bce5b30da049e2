package com.melsazo.app

/** The result of one parental-controls request. */
sealed interface ForgeParentalOutcome {
    data object Success : ForgeParentalOutcome

    /** A recovery code; its `toString` never exposes the code. */
    class RecoveryCode(val code: ForgeRecoveryCode) : ForgeParentalOutcome {
        /**
         * A plain class, so no generated toString can print the code; equality is by identity.
         */
        override fun toString(): String = "RecoveryCode([redacted])"
    }

    /** Refused for now; [retryAfterMillis] is how long until another attempt is accepted. */
    data class Throttled(val retryAfterMillis: Long) : ForgeParentalOutcome

    data object InvalidCredential : ForgeParentalOutcome
    data object NotAllowed : ForgeParentalOutcome
    data object InvalidInput : ForgeParentalOutcome
    data object SecurityUnavailable : ForgeParentalOutcome
}
