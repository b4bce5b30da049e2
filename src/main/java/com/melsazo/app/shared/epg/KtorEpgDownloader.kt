/*
 * Streams an XMLTV guide over HTTP into a parse sink and reports every outcome as an
 * EpgDownloadResult instead of an exception. download runs on Dispatchers.Default and prepares a
 * GET. Inside execute it checks the status, the declared Content-Length and the Content-Encoding
 * before handing a decoded stream, built from the policy, to the parser. Transport failures thrown
 * while reading are caught and mapped to their own error codes, other exceptions go through
 * safeEpgError, and coroutine cancellation propagates.
 */
package com.melsazo.app.shared.epg

import com.melsazo.app.shared.network.ConnectionCheckError
import com.melsazo.app.shared.network.platformNetworkError
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class KtorEpgDownloader(
    private val client: HttpClient,
    private val parser: XmltvParser = XmltvParser(),
    private val policy: EpgDownloadPolicy = EpgDownloadPolicy(),
) : EpgDownloader {

    override suspend fun download(source: EpgSource, sink: EpgParseSink): EpgDownloadResult =
        withContext(Dispatchers.Default) {
            try {
                val url = source.useUrl { it }
                val statement = client.prepareGet(url) {
                    header(HttpHeaders.UserAgent, "MelsaZo")
                    header(HttpHeaders.AcceptEncoding, "gzip, deflate")
                }
                // The parser runs inside this block, and the block's result becomes the value of
                // download.
                statement.execute { response ->
                    val body = response.bodyAsChannel()
                    // Statuses outside 2xx fail before any body byte is decoded, and the
                    // channel is cancelled so the rest is not read.
                    if (!response.status.isSuccess()) {
                        body.cancel(null)
                        return@execute EpgDownloadResult.Failure(EpgDownloadError.HTTP)
                    }
                    val contentLength = response.headers[HttpHeaders.ContentLength]?.toLongOrNull()
                    // A missing or non-numeric header gives null and skips this check. For
                    // example, a declared 10000 bytes against a maximum of 5000 fails before any
                    // body byte is read.
                    if (contentLength != null && contentLength > policy.maxTransferredBytes) {
                        body.cancel(null)
                        return@execute EpgDownloadResult.Failure(EpgDownloadError.TRANSPORT_LIMIT)
                    }
                    val encoding = response.headers[HttpHeaders.ContentEncoding]?.trim()
                    // Matching ignores case after trimming, so "GZIP " selects GZIP, while an
                    // unrecognised value such as "br" gives null.
                    val compression = when (encoding?.lowercase()) {
                        null, "", "identity" -> EpgCompression.IDENTITY
                        "gzip", "x-gzip" -> EpgCompression.GZIP
                        "deflate" -> EpgCompression.DEFLATE
                        else -> null
                    }
                    if (compression == null) {
                        body.cancel(null)
                        return@execute EpgDownloadResult.Failure(EpgDownloadError.UNSUPPORTED_COMPRESSION)
                    }
                    return@execute try {
                        val input = epgDecodedInput(body, compression, policy)
                        val parseResult = parser.parse(input, sink)
                        when (parseResult) {
                            is EpgParseResult.Success -> EpgDownloadResult.Success(parseResult.summary)
                            is EpgParseResult.Failure -> EpgDownloadResult.Failure(
                                if (parseResult.error == EpgParseError.LIMIT_EXCEEDED) EpgDownloadError.LIMIT else EpgDownloadError.XML,
                            )
                        }
                    } finally {
                        // This runs whether parsing succeeds, fails or throws, so the channel is
                        // cancelled on every path out of the block.
                        body.cancel(null)
                    }
                }
            } catch (cancelled: CancellationException) {
                // This is rethrown before the general Exception handler below can turn coroutine
                // cancellation into a failure result.
                throw cancelled
            } catch (failure: EpgTransportFailure) {
                EpgDownloadResult.Failure(
                    when (failure) {
                        EpgTransportFailure.TransportLimit -> EpgDownloadError.TRANSPORT_LIMIT
                        EpgTransportFailure.DecompressedLimit -> EpgDownloadError.DECOMPRESSED_LIMIT
                        EpgTransportFailure.InvalidCompression -> EpgDownloadError.INVALID_COMPRESSION
                        // A text-limit failure raised in transport is reported with the same LIMIT
                        // code as the parser's own limit error.
                        EpgTransportFailure.ParserTextLimit -> EpgDownloadError.LIMIT
                    },
                )
            } catch (failure: Exception) {
                EpgDownloadResult.Failure(safeEpgError(failure))
            }
        }

    /**
     * The Ktor timeout is checked before the platform mapping, and any platform error other than
     * TIMEOUT or TLS becomes NETWORK.
     */
    private fun safeEpgError(throwable: Throwable): EpgDownloadError {
        if (throwable is HttpRequestTimeoutException) return EpgDownloadError.TIMEOUT
        return when (throwable.platformNetworkError()) {
            ConnectionCheckError.TIMEOUT -> EpgDownloadError.TIMEOUT
            ConnectionCheckError.TLS -> EpgDownloadError.TLS
            else -> EpgDownloadError.NETWORK
        }
    }
}
