/*
 * Wraps a movie id string; toString never prints the raw value.
 */
package com.melsazo.app.shared.catalog.vod

@JvmInline
value class VodMovieId(val value: String) {
    override fun toString(): String = "VodMovieId([redacted])"
}
