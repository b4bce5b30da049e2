/*
 * Closed set of parental PIN and recovery errors, where only a lockout carries data: the time, in
 * milliseconds, when it ends.
 */
package com.melsazo.app

sealed interface ForgeParentalError {
    data object PinMismatch : ForgeParentalError
    data object InvalidPin : ForgeParentalError
    data object WrongRecoveryCode : ForgeParentalError
    data class LockedOut(val untilMillis: Long) : ForgeParentalError
    data object WrongPin : ForgeParentalError
}
