/*
 * Works one byte at a time: outside the array only whitespace is allowed, between objects commas
 * and whitespace are skipped, and inside an object every byte is buffered. String and escape flags
 * keep braces inside strings from changing depth. consume returns an object's bytes when depth
 * falls back to zero, and finish reports whether the stream formed one closed array.
 */
package com.melsazo.app.shared.catalog.vod

// Splits a streamed JSON array into the raw bytes of its top-level objects.
internal class VodJsonObjectScanner(private val maxObjectBytes: Int) {
    private val objectBuffer = VodObjectBuffer(maxObjectBytes)
    private var arrayStarted = false
    private var arrayEnded = false
    private var depth = 0
    private var inString = false
    private var escaped = false
    private var invalid = false

    fun consume(byte: Byte): ByteArray? {
        // Masks to 0..255 so bytes above 0x7F compare as unsigned values.
        val value = byte.toInt() and 0xff
        if (!arrayStarted) {
            if (value == '['.code) {
                arrayStarted = true
            } else if (!value.isJsonWhitespace()) {
                invalid = true
            }
            return null
        }
        if (arrayEnded) {
            if (!value.isJsonWhitespace()) invalid = true
            return null
        }
        if (depth == 0) {
            when (value) {
                '{'.code -> {
                    depth = 1
                    objectBuffer.reset()
                    objectBuffer.append(byte)
                }
                ','.code -> Unit
                ']'.code -> arrayEnded = true
                else -> if (!value.isJsonWhitespace()) invalid = true
            }
            return null
        }
        objectBuffer.append(byte)
        if (inString) {
            when {
                // The byte after a backslash is skipped, so an escaped quote does not end the
                // string.
                escaped -> escaped = false
                value == '\\'.code -> escaped = true
                value == '"'.code -> inString = false
            }
            return null
        }
        when (value) {
            '"'.code -> inString = true
            '{'.code -> depth++
            '}'.code -> {
                depth--
                if (depth == 0) return objectBuffer.take()
            }
        }
        return null
    }

    /**
     * Bad input only sets flags, so a caller must check this after the last byte to know the array
     * was complete and well formed.
     */
    fun finish(): Boolean = arrayStarted && arrayEnded && depth == 0 && !inString && !invalid

    private fun Int.isJsonWhitespace(): Boolean =
        this == ' '.code || this == '\n'.code || this == '\r'.code || this == '\t'.code
}
