/*
 * Turns a suspending chunk source into a blocking java.io.Reader, so that Reader-based parsers can
 * consume it chunk by chunk.
 */
package com.melsazo.app.shared.epg

import java.io.Reader
import kotlinx.coroutines.runBlocking

internal class AndroidChunkReader(private val input: EpgXmlInput) : Reader() {
    private var current = ""
    private var offset = 0

    override fun read(buffer: CharArray, off: Int, len: Int): Int {
        // Loops so that empty chunks are skipped; a null chunk ends the stream with -1.
        while (offset >= current.length) {
            current = runBlocking { input.readChunk() } ?: return -1
            offset = 0
        }
        val count = minOf(len, current.length - offset)
        current.toCharArray(buffer, off, offset, offset + count)
        offset += count
        return count
    }

    override fun close() = Unit
}
