/*
 * Wraps a category id string, and toString never shows the value.
 */
package com.melsazo.app.shared.catalog.vod

@JvmInline
value class VodCategoryId internal constructor(
    val value: String,
) {
    override fun toString(): String = "VodCategoryId([redacted])"
}
