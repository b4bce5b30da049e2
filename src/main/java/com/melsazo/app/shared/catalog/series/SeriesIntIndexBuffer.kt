package com.melsazo.app.shared.catalog.series

/**
 * Growable int buffer that doubles its capacity when full.
 */
internal class SeriesIntIndexBuffer {
    private var values = IntArray(16)
    private var size = 0

    fun add(value: Int) {
        if (size == values.size) {
            values = values.copyOf(values.size * 2)
        }
        values[size++] = value
    }

    /**
     * Returns a trimmed copy, so later adds never change the returned array.
     */
    fun toIntArray(): IntArray = values.copyOf(size)
}
