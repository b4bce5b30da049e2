/*
 * Collects bytes into an array that grows up to a fixed limit, rejecting any append that would
 * pass it.
 */
package com.melsazo.app.shared.catalog.series

internal class SeriesDetailsBuffer(private val limit: Int) {
    private var values = ByteArray(minOf(limit.coerceAtLeast(1), 4_096))
    private var size = 0

    fun append(source: ByteArray, count: Int): Boolean {
        if (count < 0 || size + count.toLong() > limit) return false
        val required = size + count
        if (required > values.size) {
            var expanded = values.size
            // Doubling is capped at limit: with limit 10000 and capacity 4096, needing 9000 grows
            // to 8192, then 10000.
            while (expanded < required) expanded = minOf(limit, expanded * 2)
            values = values.copyOf(expanded)
        }
        source.copyInto(values, size, 0, count)
        size = required
        return true
    }

    fun toByteArray(): ByteArray = values.copyOf(size)
}
