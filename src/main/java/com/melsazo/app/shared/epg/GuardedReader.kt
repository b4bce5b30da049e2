/*
 * Caps unbroken text runs fed to a parser by counting characters since the last '<' across read
 * calls.
 */
package com.melsazo.app.shared.epg

import java.io.Reader

/**
 * Fails with [EpgTransportFailure.ParserTextLimit] once more than
 * [MAX_XML_READER_TEXT_CHARS] characters pass without a '<'.
 */
internal class GuardedReader(private val delegate: Reader) : Reader() {
    /**
     * Persists between reads, so a long run split over several buffers is still caught.
     */
    private var sinceMarkup = 0

    override fun read(buffer: CharArray, offset: Int, length: Int): Int {
        val read = delegate.read(buffer, offset, length)
        if (read > 0) {
            // Scans only the filled range; a result of -1 or 0 skips the loop and passes through.
            for (index in offset until offset + read) {
                if (buffer[index] == '<') {
                    sinceMarkup = 0
                    continue
                }
                sinceMarkup += 1
                // With 65536 text chars already counted, the next non-'<' char throws mid-buffer.
                if (sinceMarkup > MAX_XML_READER_TEXT_CHARS) {
                    throw EpgTransportFailure.ParserTextLimit
                }
            }
        }
        return read
    }

    override fun close() {
        delegate.close()
    }

    companion object {
        const val MAX_XML_READER_TEXT_CHARS = 65536
    }
}
