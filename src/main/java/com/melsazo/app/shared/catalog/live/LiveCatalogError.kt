/*
 * Reasons a live catalog load can fail, each with a user-facing message; the loader maps bad
 * statuses, exceptions, parse failures and size-limit failures onto them.
 */
package com.melsazo.app.shared.catalog.live

enum class LiveCatalogError(val userMessage: String) {
    HTTP("The server returned an unexpected response."),
    TIMEOUT("The request took too long."),
    NETWORK("The server could not be reached."),
    TLS("A secure connection could not be verified."),
    MALFORMED_RESPONSE("The server returned an invalid response."),
    INVALID_PLAYLIST("The address did not return a valid M3U playlist."),
    LIMIT_EXCEEDED("The catalog is too large to load safely."),
}
