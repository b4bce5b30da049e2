/*
 * Byte accumulator capped at limit bytes, starting at up to 1,024 and doubling but never past
 * limit. Appending beyond limit sets overflow, so take returns null until reset.
 */
package com.melsazo.app.shared.catalog.vod

internal class VodObjectBuffer(private val limit: Int) {
    private var bytes = ByteArray(minOf(limit, 1_024))
    private var size = 0
    private var overflow = false

    fun reset() {
        size = 0
        overflow = false
    }

    fun append(value: Byte) {
        if (overflow) return
        if (size == limit) {
            overflow = true
            return
        }
        if (size == bytes.size) {
            bytes = bytes.copyOf(minOf(limit, bytes.size * 2))
        }
        bytes[size++] = value
    }

    fun take(): ByteArray? = bytes.copyOf(size).takeIf { !overflow }
}
