/*
 * Wraps a category id string as an inline value and redacts it in toString.
 */
package com.melsazo.app.shared.catalog.series

import kotlin.jvm.JvmInline

@JvmInline
value class SeriesCategoryId(val value: String) {
    override fun toString(): String = "SeriesCategoryId([redacted])"
}
