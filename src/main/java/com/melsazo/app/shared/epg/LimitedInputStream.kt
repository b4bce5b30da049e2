/*
 * Counts the bytes read through a stream and throws the given EpgTransportFailure once the total
 * passes limit. The check runs after each delegate read, so the read that crosses the limit throws
 * instead of returning its count.
 */
package com.melsazo.app.shared.epg

import java.io.FilterInputStream
import java.io.InputStream

internal class LimitedInputStream(
    private val delegate: InputStream,
    private val limit: Long,
    private val failure: EpgTransportFailure,
) : FilterInputStream(delegate) {
    private var consumed = 0L

    override fun read(): Int {
        val value = delegate.read()
        if (value != -1) consume(1L)
        return value
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val count = delegate.read(buffer, offset, length)
        if (count > 0) consume(count.toLong())
        return count
    }

    private fun consume(count: Long) {
        consumed += count
        // The comparison is strict, so exactly limit bytes pass. With limit 100, reads of 60 and
        // 40 succeed, and one more byte throws.
        if (consumed > limit) throw failure
    }
}
