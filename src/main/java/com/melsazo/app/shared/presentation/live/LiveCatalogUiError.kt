/*
 * Lists the error kinds the live catalog screen can report, each paired with the fixed user-facing
 * sentence shown for it.
 */
package com.melsazo.app.shared.presentation.live

enum class LiveCatalogUiError(val message: String) {
    CREDENTIALS("The username or password was not accepted."),
    NETWORK("The server could not be reached."),
    TIMEOUT("The request took too long."),
    TLS("A secure connection could not be verified."),
    MALFORMED("The server returned an incompatible catalog."),
    INVALID_PLAYLIST("The address did not return a valid M3U playlist."),
    LIMIT("The catalog is too large to load safely."),
    GENERIC("The catalog could not be loaded. Please try again."),
}
