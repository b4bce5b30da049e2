/*
 * Pairs a category id with its name, and toString shows neither.
 */
package com.melsazo.app.shared.catalog.vod

data class VodCategory internal constructor(
    val id: VodCategoryId,
    val name: String,
) {
    override fun toString(): String = "VodCategory([redacted])"
}
