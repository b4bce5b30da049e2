/*
 * Takes an EpgSource and an EpgParseSink and suspends until it yields a result.
 */
package com.melsazo.app.shared.epg

interface EpgDownloader {
    suspend fun download(source: EpgSource, sink: EpgParseSink): EpgDownloadResult
}
