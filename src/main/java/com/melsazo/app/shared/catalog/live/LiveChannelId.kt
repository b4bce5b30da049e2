/*
 * Type-safe wrapper for a channel id string; toString prints the raw value.
 */
package com.melsazo.app.shared.catalog.live

@JvmInline
public value class LiveChannelId(public val value: String) {
    override fun toString(): String = value
}
