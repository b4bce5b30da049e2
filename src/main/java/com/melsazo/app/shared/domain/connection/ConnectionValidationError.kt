/*
 * Pairs a connection field with the validation code reported against it.
 */
package com.melsazo.app.shared.domain.connection

data class ConnectionValidationError(
    val field: ConnectionField,
    val code: ConnectionValidationCode,
)
