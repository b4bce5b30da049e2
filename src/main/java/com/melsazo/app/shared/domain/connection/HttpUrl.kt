/*
 * Wraps a URL string; toString prints a placeholder, never the value.
 */
package com.melsazo.app.shared.domain.connection

@JvmInline
value class HttpUrl internal constructor(val value: String) {
    override fun toString(): String = "[redacted-url]"
}
