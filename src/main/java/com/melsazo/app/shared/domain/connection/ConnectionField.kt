/*
 * Names the form fields that a validation error can point at.
 */
package com.melsazo.app.shared.domain.connection

enum class ConnectionField {
    DISPLAY_NAME,
    SERVER_URL,
    PLAYLIST_URL,
    USERNAME,
    PASSWORD,
    EPG_URL,
}
