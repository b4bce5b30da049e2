/*
 * Typed wrapper for an episode id; its string form hides the value.
 */
package com.melsazo.app.shared.catalog.series

import kotlin.jvm.JvmInline

@JvmInline
value class SeriesEpisodeId(
    val value: String,
) {
    override fun toString(): String = "SeriesEpisodeId([redacted])"
}
