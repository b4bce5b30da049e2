/*
 * Outcomes of parental operations. Throttled carries a wait in milliseconds, and
 * RecoveryCodeIssued passes its secret only to the callback given to useCode.
 */
package com.melsazo.app.shared.parental

sealed interface ParentalResult {
    data object Success : ParentalResult

    data object InvalidCredential : ParentalResult

    data class Throttled(val retryAfterMillis: Long) : ParentalResult

    data object NotAllowed : ParentalResult

    data object InvalidInput : ParentalResult

    data object SecurityUnavailable : ParentalResult

    class RecoveryCodeIssued(private val secret: String) : ParentalResult {

        fun <T> useCode(operation: (String) -> T): T {
            return operation(secret)
        }

        /**
         * Keeps the secret out of logs.
         */
        override fun toString(): String = "RecoveryCodeIssued([redacted])"
    }
}
