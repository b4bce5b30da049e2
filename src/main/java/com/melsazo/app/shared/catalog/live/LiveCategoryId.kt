/*
 * Type-safe wrapper for a category id string; toString prints the raw value.
 */
package com.melsazo.app.shared.catalog.live

@JvmInline
public value class LiveCategoryId(public val value: String) {
    override fun toString(): String = value
}
