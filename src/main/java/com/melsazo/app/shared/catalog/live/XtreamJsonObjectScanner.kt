/*
 * Feeds a JSON array through consume one byte at a time, returning a copy of each top-level object
 * when its closing brace arrives and null otherwise. Depth, string and escape flags keep braces
 * inside strings from counting. One buffer is reused per object and grows toward maxObjectBytes.
 * After the last byte, finish reports whether a complete, well-formed array was seen.
 */
package com.melsazo.app.shared.catalog.live

// Splits a top-level JSON array byte by byte and yields each complete object element.
internal class XtreamJsonObjectScanner(
    private val maxObjectBytes: Int
) {
    /**
     * Starts at no more than 1024 bytes, so a limit of 300 gives a 300-byte buffer.
     */
    private var bytes = ByteArray(minOf(maxObjectBytes, 1024))
    private var size = 0
    private var depth = 0
    private var inString = false
    private var escaped = false
    private var arrayStarted = false
    private var arrayEnded = false
    private var invalid = false
    private var overflow = false

    fun consume(value: Byte): ByteArray? {
        val byte = value.toInt() and 0xFF
        if (!arrayStarted) {
            if (byte == '['.code) arrayStarted = true else if (!byte.isJsonWhitespace()) invalid = true
            return null
        }
        if (arrayEnded) {
            if (!byte.isJsonWhitespace()) invalid = true
            return null
        }
        if (depth == 0) {
            when {
                byte == '{'.code -> {
                    depth = 1
                    size = 0
                    overflow = false
                    append(value)
                }
                byte == ','.code -> Unit
                byte == ']'.code -> arrayEnded = true
                !byte.isJsonWhitespace() -> invalid = true
            }
            return null
        }

        append(value)
        when {
            // Inside a string only escapes and the closing quote matter, so an escaped quote does
            // not end the string.
            inString -> when {
                escaped -> escaped = false
                byte == '\\'.code -> escaped = true
                byte == '"'.code -> inString = false
            }
            byte == '"'.code -> inString = true
            byte == '{'.code -> depth++
            // An oversized object is reported as an empty array.
            byte == '}'.code -> if (--depth == 0) {
                return if (overflow) ByteArray(0) else bytes.copyOf(size)
            }
        }
        return null
    }

    fun finish(): Boolean = arrayStarted && arrayEnded && !invalid && depth == 0 && !inString

    private fun append(value: Byte) {
        if (overflow) return
        if (size == maxObjectBytes) {
            overflow = true
            return
        }
        // Capacity doubles but is capped at the limit: with a limit of 3000, 1024 grows to 2048,
        // then to 3000.
        if (size == bytes.size) bytes = bytes.copyOf(minOf(maxObjectBytes, bytes.size * 2))
        bytes[size++] = value
    }
}
