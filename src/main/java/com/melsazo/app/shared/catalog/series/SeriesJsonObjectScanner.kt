/*
 * Splits a byte stream holding one JSON array into its object elements: consume takes one byte per
 * call and returns a copy of each object when its closing brace arrives. Depth, string and escape
 * state carry across calls, and finish is checked after the last byte.
 */
package com.melsazo.app.shared.catalog.series

internal class SeriesJsonObjectScanner(
    private val maxObjectBytes: Int,
) {
    /**
     * Starts at up to 1024 bytes and doubles on demand, capped at maxObjectBytes.
     */
    private var bytes = ByteArray(minOf(maxObjectBytes, 1024))
    private var size = 0
    private var arrayStarted = false
    private var arrayEnded = false
    private var depth = 0
    private var inString = false
    private var escaped = false
    private var invalid = false

    fun consume(value: Byte): ByteArray? {
        // Masked to 0..255 so bytes above 0x7f compare correctly with character codes.
        val byte = value.toInt() and 0xff
        if (!arrayStarted) {
            if (byte == '['.code) arrayStarted = true else if (!byte.isJsonWhitespace()) invalid = true
            return null
        }
        if (arrayEnded) {
            if (!byte.isJsonWhitespace()) invalid = true
            return null
        }
        if (depth == 0) {
            when (byte) {
                '{'.code -> {
                    depth = 1
                    size = 0
                    append(value)
                }
                ','.code -> Unit
                ']'.code -> arrayEnded = true
                else -> if (!byte.isJsonWhitespace()) invalid = true
            }
            return null
        }
        append(value)
        if (inString) {
            when {
                // A byte after a backslash is skipped, so \" does not close the string.
                escaped -> escaped = false
                byte == '\\'.code -> escaped = true
                byte == '"'.code -> inString = false
            }
        } else {
            when (byte) {
                '"'.code -> inString = true
                '{'.code -> depth++
                '}'.code -> {
                    // For {"a":{}} depth goes 1, 2, 1, 0, returning all 8 bytes.
                    depth--
                    if (depth == 0) return bytes.copyOf(size)
                }
            }
        }
        return null
    }

    fun finish(): Boolean = arrayStarted && arrayEnded && !invalid && depth == 0 && !inString

    private fun append(value: Byte) {
        if (size >= maxObjectBytes) throw IllegalArgumentException("Series object exceeds limit")
        if (size == bytes.size) bytes = bytes.copyOf(minOf(maxObjectBytes, bytes.size * 2))
        bytes[size++] = value
    }
}
