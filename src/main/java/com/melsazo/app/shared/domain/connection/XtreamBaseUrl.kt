/*
 * Wraps an Xtream server base URL; toString returns the raw value.
 */
package com.melsazo.app.shared.domain.connection

@JvmInline
value class XtreamBaseUrl internal constructor(val value: String) {
    override fun toString(): String = value
}
