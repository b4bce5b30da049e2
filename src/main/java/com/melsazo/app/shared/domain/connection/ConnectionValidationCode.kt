/*
 * Reasons a connection field fails validation: a missing value or a malformed HTTP URL.
 */
package com.melsazo.app.shared.domain.connection

enum class ConnectionValidationCode {
    REQUIRED,
    INVALID_HTTP_URL,
}
