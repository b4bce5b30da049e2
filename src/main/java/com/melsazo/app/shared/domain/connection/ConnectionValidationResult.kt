/*
 * Holds either a validated value or field errors; Invalid, typed Nothing, fits any T.
 */
package com.melsazo.app.shared.domain.connection

sealed interface ConnectionValidationResult<out T> {
    data class Valid<T>(val value: T) : ConnectionValidationResult<T>

    data class Invalid(val errors: List<ConnectionValidationError>) : ConnectionValidationResult<Nothing>
}
