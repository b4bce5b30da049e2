/*
 * Trimmed, non-empty collection identifier; the private constructor forces creation through
 * from(), which yields null for blank input.
 */
package com.melsazo.app.shared.preferences.collections

@JvmInline
value class CollectionId private constructor(val value: String) {
    override fun toString(): String = value

    companion object {
        fun from(value: String): CollectionId? {
            val trimmed = value.trim()
            return if (trimmed.isEmpty()) null else CollectionId(trimmed)
        }
    }
}
