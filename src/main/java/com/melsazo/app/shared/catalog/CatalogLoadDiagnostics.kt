/*
 * Turns a throwable into a short failure label for catalog diagnostics, checking Ktor's request
 * timeout before platform network errors, and gives the class name only for logging.
 */
package com.melsazo.app.shared.catalog

import com.melsazo.app.shared.network.ConnectionCheckError
import com.melsazo.app.shared.network.platformNetworkError
import io.ktor.client.plugins.HttpRequestTimeoutException

internal fun Throwable.catalogFailureKind(): String = when {
    this is HttpRequestTimeoutException -> "TIMEOUT"
    platformNetworkError() == ConnectionCheckError.TIMEOUT -> "TIMEOUT"
    platformNetworkError() == ConnectionCheckError.TLS -> "TLS"
    platformNetworkError() == ConnectionCheckError.NETWORK -> "NETWORK"
    else -> "UNKNOWN"
}

/**
 * Anonymous classes have no simple name, so they are reported as "Exception".
 */
internal fun Throwable.safeCatalogExceptionName(): String = this::class.simpleName ?: "Exception"
