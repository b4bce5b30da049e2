/*
 * Collects byte chunks into one growable array capped at limit; append rejects an oversized chunk
 * whole instead of truncating it, and toByteArray copies out only the filled bytes.
 */
package com.melsazo.app.shared.catalog.vod

internal class BoundedDetailBuffer(
    private val limit: Int,
) {
    private var values = ByteArray(minOf(limit.coerceAtLeast(1), INITIAL_CAPACITY))
    private var size = 0

    fun append(
        source: ByteArray,
        count: Int,
    ): Boolean {
        if (count < 0 || size + count.toLong() > limit) return false
        val required = size + count
        if (required > values.size) {
            var next = values.size
            // Doubling stops at limit, so a limit of 10000 grows 4096 to 8192 and then to 10000.
            while (next < required) next = minOf(limit, next * 2)
            values = values.copyOf(next)
        }
        source.copyInto(values, size, 0, count)
        size = required
        return true
    }

    fun toByteArray(): ByteArray = values.copyOf(size)

    private companion object {
        const val INITIAL_CAPACITY = 4 * 1024
    }
}
