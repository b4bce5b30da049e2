/*
 * Pairs an Xtream username with its password, and toString masks both fields.
 */
package com.melsazo.app.shared.domain.connection

data class XtreamCredentials(
    val username: String,
    val password: ConnectionPassword,
) {
    override fun toString(): String {
        return "XtreamCredentials(username=[redacted], password=[redacted])"
    }
}
