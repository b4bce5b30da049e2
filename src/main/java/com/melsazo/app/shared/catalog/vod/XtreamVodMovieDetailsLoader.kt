/*
 * Fetches one Xtream movie's detail record over HTTP and turns it into a VodMovieDetailsResult. A
 * mutex lets only one details call run at a time. Inside it, the movie id is reduced to a numeric
 * stream id, the request goes out with the metadata timeouts, the body is read through a
 * size-capped buffer, and the decoded JSON is handed to VodMovieDetailsMapper. A stage variable
 * tracks progress so that cancellation or failure trace events name the step that stopped.
 */
package com.melsazo.app.shared.catalog.vod

import com.melsazo.app.shared.catalog.CatalogLoadTrace
import com.melsazo.app.shared.catalog.CatalogRequestTimeouts
import com.melsazo.app.shared.catalog.catalogFailureKind
import com.melsazo.app.shared.catalog.safeCatalogExceptionName
import com.melsazo.app.shared.domain.connection.ConnectionProfile
import com.melsazo.app.shared.domain.connection.XtreamConnectionProfile
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.utils.io.cancel
import io.ktor.utils.io.readAvailable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.CancellationException

public class XtreamVodMovieDetailsLoader(
    private val client: HttpClient,
    private val limits: VodMovieDetailsLimits = VodMovieDetailsLimits(),
    private val timeouts: CatalogRequestTimeouts = CatalogRequestTimeouts(),
) : VodMovieDetailsSource {
    /**
     * Decodes the info record; VodMovieDetailsMapper reads only the fields it knows.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val singleFlight = Mutex()

    /**
     * Delegates to the traced overload with a fresh "MovieDetails" trace.
     */
    override suspend fun details(
        profile: ConnectionProfile,
        movieId: VodMovieId,
        fallbackTitle: String,
    ): VodMovieDetailsResult = details(profile, movieId, fallbackTitle, CatalogLoadTrace("MovieDetails", 0L))

    override suspend fun details(
        profile: ConnectionProfile,
        movieId: VodMovieId,
        fallbackTitle: String,
        trace: CatalogLoadTrace?,
    ): VodMovieDetailsResult = singleFlight.withLock {
        val trace = trace ?: CatalogLoadTrace("MovieDetails", 0L)
        // Non-Xtream profiles return Unavailable, not Failure, and send no request.
        if (profile !is XtreamConnectionProfile) return VodMovieDetailsResult.Unavailable
        // For example, "xtream-vod-123" gives "123", while "xtream-vod-" or "xtream-vod-12a"
        // returns Failure before any request. A bare "123" also passes, because removePrefix
        // leaves it unchanged.
        val streamId = movieId.value.removePrefix("xtream-vod-").takeIf { it.isNotEmpty() && it.all(Char::isDigit) }
            ?: return VodMovieDetailsResult.Failure
        var stage = "DETAIL_REQUEST"
        try {
            withContext(Dispatchers.Default) {
                val started = System.currentTimeMillis()
                val response = client.get(XtreamVodMovieUrl.details(profile, streamId)) {
                    timeout {
                        requestTimeoutMillis = timeouts.detailsRequestTimeoutMillis
                        connectTimeoutMillis = timeouts.connectTimeoutMillis
                        socketTimeoutMillis = timeouts.detailsSocketTimeoutMillis
                    }
                }
                stage = "DETAIL_READ"
                // Null means the payload exceeded the size cap, so the result is Failure with no
                // trace event.
                val bytes = response.readBounded(limits) ?: return@withContext VodMovieDetailsResult.Failure
                trace.event("DETAIL_READ", "durationMillis" to (System.currentTimeMillis() - started), "payloadBytes" to bytes.size)
                stage = "DETAIL_PARSE"
                val info = json.parseToJsonElement(bytes.decodeToString()) as? JsonObject
                info?.let { VodMovieDetailsMapper.map(it, movieId, fallbackTitle) }
                    ?.let(VodMovieDetailsResult::Success) ?: VodMovieDetailsResult.Failure
            }
        } catch (error: CancellationException) {
            trace.event("LOAD_CANCELLED", "stage" to stage)
            throw error
        } catch (error: Exception) {
            val kind = error.catalogFailureKind()
            // Timeouts get their own event name so they can be told apart from other failures.
            trace.event(if (kind == "TIMEOUT") "LOAD_TIMEOUT" else "LOAD_FAILURE", "stage" to stage, "kind" to kind, "exception" to error.safeCatalogExceptionName())
            VodMovieDetailsResult.Failure
        }
    }

    // Reads the body in chunks; returns null once the payload exceeds the configured maximum.
    private suspend fun HttpResponse.readBounded(limits: VodMovieDetailsLimits): ByteArray? {
        val channel = bodyAsChannel()
        // The chunk size is clamped to the range 1024 to 65536, so a configured 200 becomes 1024.
        val chunk = ByteArray(limits.readBufferBytes.coerceIn(1024, 65536))
        val buffer = BoundedDetailBuffer(limits.maxPayloadBytes)
        try {
            while (true) {
                val read = channel.readAvailable(chunk, 0, chunk.size)
                // A negative count marks the end of the body.
                if (read < 0) return buffer.toByteArray()
                if (read == 0) continue
                if (!buffer.append(chunk, read)) return null
            }
        } finally {
            // Runs on every exit, including the early null return when the cap is hit, so an
            // abandoned body is never left open.
            channel.cancel()
        }
    }
}
