/*
 * Lists the causes of a failed connection check, each with a fixed explanation string.
 */
package com.melsazo.app.shared.network

/**
 * Failure in ConnectionCheckResult wraps exactly one of these values.
 */
enum class ConnectionCheckError(val userMessage: String) {
    HTTP_ERROR("The server returned an unexpected response."),
    TIMEOUT("The connection took too long. Check your network and try again."),
    NETWORK("The server could not be reached. Check your network and try again."),
    TLS("A secure connection could not be verified."),
    MALFORMED_RESPONSE("The server returned an invalid response."),
    INVALID_PLAYLIST("The address did not return a valid M3U playlist."),
}
