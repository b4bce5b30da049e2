/*
 * Feeds a file's text to the EPG parser in chunks of up to 8192 chars, turning read IO errors into
 * InvalidCompression and deleting the file on close.
 */
package com.melsazo.app.shared.epg

import java.io.File
import java.io.IOException
import java.io.Reader

internal class ReaderInput(
    private val reader: Reader,
    private val file: File,
) : EpgXmlInput {
    override suspend fun readChunk(): String? {
        val buffer = CharArray(8192)
        return try {
            val read = reader.read(buffer)
            if (read < 0) null else buffer.concatToString(0, read)
        } catch (failure: EpgTransportFailure) {
            throw failure
        } catch (_: IOException) {
            throw EpgTransportFailure.InvalidCompression
        }
    }

    override fun close() {
        try {
            reader.close()
        } finally {
            // Deletes the file even if closing the reader throws.
            file.delete()
        }
    }
}
