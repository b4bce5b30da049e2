/*
 * Typed wrapper for a series id; toString hides the value.
 */
package com.melsazo.app.shared.catalog.series

import kotlin.jvm.JvmInline

@JvmInline
value class SeriesId(
    val value: String,
) {
    override fun toString(): String = "SeriesId([redacted])"
}
