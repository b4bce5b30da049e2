/*
 * Suspending source of XML text chunks; close does nothing unless overridden.
 */
package com.melsazo.app.shared.epg

interface EpgXmlInput {
    suspend fun readChunk(): String?

    fun close() {}
}
