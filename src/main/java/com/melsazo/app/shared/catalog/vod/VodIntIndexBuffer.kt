/*
 * Appends ints to an array that starts at 16 slots and doubles when full, and toIntArray copies
 * out only the filled part.
 */
package com.melsazo.app.shared.catalog.vod

internal class VodIntIndexBuffer {
    private var values = IntArray(16)
    private var size = 0

    fun add(value: Int) {
        if (size == values.size) values = values.copyOf(size * 2)
        values[size++] = value
    }

    fun toIntArray(): IntArray = values.copyOf(size)
}
