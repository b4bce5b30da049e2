/*
 * Fetches a live TV catalog over HTTP, either from an Xtream-style player API or from an M3U
 * playlist URL, and returns it as a LiveCatalogResult. The Xtream path makes two GET requests in a
 * fixed order, categories first and then live streams, and uses the parsed categories to assign
 * each channel. The M3U path makes a single request and feeds its lines to M3uLiveParser. Each
 * body is read as a stream under byte caps from LiveCatalogLimits and its channel is cancelled
 * afterwards, while bodies with a rejected status are discarded unread. Any thrown error other
 * than cancellation becomes a Failure through safeCatalogError.
 */
package com.melsazo.app.shared.catalog.live

import com.melsazo.app.shared.catalog.CatalogRequestTimeouts
import com.melsazo.app.shared.domain.connection.ConnectionProfile
import com.melsazo.app.shared.domain.connection.M3uConnectionProfile
import com.melsazo.app.shared.domain.connection.XtreamConnectionProfile
import com.melsazo.app.shared.epg.EpgChannelId
import com.melsazo.app.shared.network.ConnectionCheckError
import com.melsazo.app.shared.network.platformNetworkError
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import io.ktor.http.appendPathSegments
import io.ktor.utils.io.cancel
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.readUTF8Line
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Implements LiveCatalogSource; one shared client serves every request, and each request sets its
 * own timeouts through catalogTimeouts.
 */
class LiveCatalogLoader(
    private val client: HttpClient,
    private val limits: LiveCatalogLimits = LiveCatalogLimits(),
    private val timeouts: CatalogRequestTimeouts = CatalogRequestTimeouts(),
) : LiveCatalogSource {
    /**
     * Used only through parseToJsonElement, for the categories array and for each channel object.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Both branches return a result value; only cancellation escapes as an exception.
     */
    override suspend fun load(profile: ConnectionProfile): LiveCatalogResult =
        when (profile) {
            is XtreamConnectionProfile -> loadXtream(profile)
            is M3uConnectionProfile -> loadM3u(profile)
        }

    suspend fun loadXtream(profile: XtreamConnectionProfile): LiveCatalogResult =
        try {
            // The secret is unwrapped once and the same plain string goes into both request URLs.
            val password = profile.credentials.password.useSecret { it }
            val categoriesResponse = client.prepareRequest {
                catalogTimeouts()
                url(apiUrl(profile.serverUrl.value, profile.credentials.username, password, "get_live_categories"))
                method = HttpMethod.Get
            }.execute()

            // 401 and 403 are checked before the general 2xx test, so they give
            // CredentialsRejected instead of an HTTP failure.
            if (categoriesResponse.status.isCredentialsFailure()) {
                categoriesResponse.discard()
                LiveCatalogResult.CredentialsRejected
            } else if (!categoriesResponse.status.isSuccess()) {
                categoriesResponse.discard()
                LiveCatalogResult.Failure(LiveCatalogError.HTTP)
            } else {
                // The categories body is buffered whole, up to maxXtreamCategoriesBytes (2 MiB by
                // default); a larger body throws CatalogLimitException, which the outer catch maps
                // to LIMIT_EXCEEDED.
                val categoriesBody = categoriesResponse.readBody(limits.maxXtreamCategoriesBytes)
                // Invalid JSON, an empty body or a top-level object all return MALFORMED_RESPONSE
                // before the streams request is sent.
                val categories = parseArray(categoriesBody)
                    ?: return LiveCatalogResult.Failure(LiveCatalogError.MALFORMED_RESPONSE)

                // Sent only after the categories parse, with the same timeouts and the same status
                // handling.
                val channelsResponse = client.prepareRequest {
                    catalogTimeouts()
                    url(apiUrl(profile.serverUrl.value, profile.credentials.username, password, "get_live_streams"))
                    method = HttpMethod.Get
                }.execute()
                when {
                    channelsResponse.status.isCredentialsFailure() -> {
                        channelsResponse.discard()
                        LiveCatalogResult.CredentialsRejected
                    }
                    !channelsResponse.status.isSuccess() -> {
                        channelsResponse.discard()
                        LiveCatalogResult.Failure(LiveCatalogError.HTTP)
                    }
                    else -> channelsResponse.readXtreamChannels(categories)
                }
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being reported as a
            // Failure.
            throw cancelled
        } catch (error: Throwable) {
            // Every other error, including the limit exception from readBody, is reduced to a
            // LiveCatalogError.
            LiveCatalogResult.Failure(error.safeCatalogError())
        }

    suspend fun loadM3u(profile: M3uConnectionProfile): LiveCatalogResult =
        try {
            val response = client.prepareRequest {
                url(profile.playlistUrl.value)
                catalogTimeouts()
                method = HttpMethod.Get
            }.execute()
            // There is no credentials check on this path, so 401 and 403 are reported as HTTP like
            // any other non-2xx status.
            if (!response.status.isSuccess()) {
                response.discard()
                LiveCatalogResult.Failure(LiveCatalogError.HTTP)
            } else {
                response.readM3u(profile.playlistUrl.value)
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Throwable) {
            LiveCatalogResult.Failure(error.safeCatalogError())
        }

    /**
     * Streams the playlist line by line into the parser until the parser reports completion or the
     * body ends, then returns what parser.finish() decides.
     */
    private suspend fun HttpResponse.readM3u(playlistUrl: String): LiveCatalogResult {
        val channel = bodyAsChannel()
        val parser = M3uLiveParser(limits).begin(playlistUrl)
        var totalBytes = 0L
        try {
            while (!parser.isComplete) {
                // Passes maxLineLength + 1 as the read limit; a null result means the body ended
                // and leaves the loop.
                val line = channel.readUTF8Line(limits.maxLineLength + 1) ?: break
                // One extra byte per line for the stripped line terminator.
                totalBytes += line.encodeToByteArray().size + 1
                // The running total covers every line read so far; with the default 96 MiB cap,
                // passing 100,663,296 bytes returns LIMIT_EXCEEDED and finish() is never called.
                if (totalBytes > limits.maxM3uPlaylistBytes) {
                    return LiveCatalogResult.Failure(LiveCatalogError.LIMIT_EXCEEDED)
                }
                parser.consume(line)
            }
            return parser.finish()
        } finally {
            // Cancels the rest of the body on every exit, including after early parser completion
            // or a limit failure.
            channel.cancel(null)
        }
    }

    /**
     * Builds the category map from the already-parsed array, then streams the channels array
     * object by object so that the whole streams body is never held as one string.
     */
    private suspend fun HttpResponse.readXtreamChannels(categoriesJson: JsonArray): LiveCatalogResult {
        // Insertion order is kept: uncategorized comes first, then categories in response order; a
        // repeated category_id replaces the earlier entry but keeps its position.
        val categories = linkedMapOf(uncategorizedCategory.id to uncategorizedCategory)
        categoriesJson.forEach { row ->
            val item = row as? JsonObject ?: return@forEach
            // Rows that are not objects or have no category_id are dropped and are not counted in
            // skippedEntries.
            val sourceId = item.string("category_id") ?: return@forEach
            val id = LiveCategoryId("xtream-category-$sourceId")
            // A blank or missing name becomes "Uncategorized"; parent_id gets the same prefix but
            // is not checked against the map.
            categories[id] = LiveCategory(
                id = id,
                name = item.string("category_name")?.ifBlank { null } ?: "Uncategorized",
                parentId = item.string("parent_id")?.ifBlank { null }?.let { LiveCategoryId("xtream-category-$it") },
            )
        }
        val channels = mutableListOf<LiveChannel>()
        val outcome = readXtreamObjects(limits.maxXtreamChannelsBytes) { item ->
            val streamId = item.long("stream_id") ?: return@readXtreamObjects false
            // An id not in the map falls back to uncategorized; for example, category_id "42" with
            // no category 42 listed.
            val category = item.string("category_id")
                ?.let { LiveCategoryId("xtream-category-$it") }
                ?.takeIf { it in categories }
                ?: uncategorizedCategory.id
            // A blank name becomes "Channel <id>", so stream 1001 named "  " is shown as "Channel
            // 1001"; container_extension falls back to container.
            channels += LiveChannel(
                id = LiveChannelId("xtream-channel-$streamId"),
                name = item.string("name")?.trim().orEmpty().ifBlank { "Channel $streamId" },
                categoryId = category,
                logoUrl = item.string("stream_icon"),
                epgId = EpgChannelId.from(item.string("epg_channel_id")),
                order = item.int("num"),
                catchUpAvailable = item.boolean("tv_archive"),
                catchUpDurationHours = item.int("tv_archive_duration"),
                playback = LivePlaybackReference.XtreamLiveReference(
                    streamId = streamId,
                    containerExtension = item.string("container_extension") ?: item.string("container"),
                ),
            )
            true
        }
        // Invalid means the byte cap was hit or the scanner rejected the data at the end;
        // limitExceeded tells the two apart.
        if (!outcome.valid) {
            return LiveCatalogResult.Failure(
                if (outcome.limitExceeded) {
                    LiveCatalogError.LIMIT_EXCEEDED
                } else {
                    LiveCatalogError.MALFORMED_RESPONSE
                },
            )
        }
        // A non-empty array in which every object was rejected is malformed, while an empty array
        // succeeds with only the uncategorized category.
        if (channels.isEmpty() && outcome.objectCount > 0) {
            return LiveCatalogResult.Failure(LiveCatalogError.MALFORMED_RESPONSE)
        }
        // categoryCount includes the uncategorized entry, so 5 distinct category ids give 6.
        return LiveCatalogResult.Success(
            catalog = LiveCatalog(categories = categories.values.toList(), channels = channels),
            summary = CatalogLoadSummary(
                categoryCount = categories.size,
                channelCount = channels.size,
                skippedEntries = outcome.skippedObjects,
            ),
        )
    }

    /**
     * Reads raw byte chunks and feeds each byte to XtreamJsonObjectScanner, which yields the bytes
     * of one completed object at a time. Each object is parsed and passed to consume, and the
     * returned outcome carries validity, the limit flag and the counts of objects seen and
     * skipped.
     */
    private suspend fun HttpResponse.readXtreamObjects(
        byteLimit: Long,
        consume: (JsonObject) -> Boolean,
    ): XtreamReadOutcome {
        val channel = bodyAsChannel()
        // maxXtreamObjectBytes (64 KiB by default) bounds the size of each object.
        val scanner = XtreamJsonObjectScanner(limits.maxXtreamObjectBytes)
        val buffer = ByteArray(limits.readBufferBytes)
        var total = 0L
        var objectCount = 0
        var skipped = 0
        try {
            while (true) {
                val read = channel.readAvailable(buffer, 0, buffer.size)
                // At the end of the body, validity is whatever scanner.finish() reports, and
                // limitExceeded is false.
                if (read < 0) return XtreamReadOutcome(scanner.finish(), false, objectCount, skipped)
                if (read == 0) continue
                total += read
                // Checked before the chunk is scanned, so a chunk that crosses the cap is dropped
                // whole; with the 96 MiB default, a total of 100,663,297 fails.
                if (total > byteLimit) {
                    return XtreamReadOutcome(false, true, objectCount, skipped)
                }
                for (index in 0 until read) {
                    // Bytes are fed one at a time; null means no object has completed yet.
                    val item = scanner.consume(buffer[index]) ?: continue
                    objectCount += 1
                    // Objects that fail to parse or are rejected by the consumer count as skipped.
                    val accepted = runCatching {
                        json.parseToJsonElement(item.decodeToString()) as? JsonObject
                    }.getOrNull()?.takeIf(consume) != null
                    if (!accepted) skipped += 1
                }
            }
        } finally {
            // Cancels the body on every exit, including the early limit return.
            channel.cancel()
        }
    }

    /**
     * Copies the body into a fixed array of byteLimit bytes and decodes it as UTF-8 only at the
     * end; going past byteLimit throws instead of returning.
     */
    private suspend fun HttpResponse.readBody(byteLimit: Int): String {
        val channel = bodyAsChannel()
        // The chunk size is the smaller of readBufferBytes and byteLimit + 1; for example,
        // byteLimit 100 gives a 101-byte buffer.
        val buffer = ByteArray(minOf(limits.readBufferBytes, byteLimit + 1))
        val output = ByteArray(byteLimit)
        var size = 0
        try {
            while (true) {
                val read = channel.readAvailable(buffer, 0, buffer.size)
                // Only the filled prefix is decoded; an empty body gives "", which parseArray then
                // rejects.
                if (read < 0) return output.decodeToString(0, size)
                if (read == 0) continue
                // For example, with 2,097,152 bytes allowed and 2,090,000 stored, a 16,384-byte
                // read would reach 2,106,384 and throws.
                if (size + read > output.size) throw CatalogLimitException()
                buffer.copyInto(output, size, 0, read)
                size += read
            }
        } finally {
            channel.cancel()
        }
    }

    /**
     * Cancels the body without reading it; used for every rejected status.
     */
    private suspend fun HttpResponse.discard() {
        bodyAsChannel().cancel(null)
    }

    /**
     * Shared by both Xtream requests and the M3U request; the details timeouts are not applied
     * here.
     */
    private fun HttpRequestBuilder.catalogTimeouts() {
        timeout {
            connectTimeoutMillis = timeouts.connectTimeoutMillis
            requestTimeoutMillis = timeouts.catalogRequestTimeoutMillis
            socketTimeoutMillis = timeouts.catalogSocketTimeoutMillis
        }
    }

    /**
     * Appends player_api.php to the path of serverUrl and adds username, password and action as
     * query parameters.
     */
    private fun apiUrl(serverUrl: String, username: String, password: String, action: String) =
        URLBuilder(serverUrl).apply {
            appendPathSegments("player_api.php")
            parameters.append("username", username)
            parameters.append("password", password)
            parameters.append("action", action)
        }.build()

    /**
     * Null on invalid JSON or on any top-level value that is not an array.
     */
    private fun parseArray(value: String): JsonArray? =
        runCatching { json.parseToJsonElement(value) as? JsonArray }.getOrNull()

    /**
     * Null when the key is missing, holds an object or array, or is JSON null; numbers and
     * booleans come back as their text.
     */
    private fun JsonObject.string(name: String): String? = (this[name] as? JsonPrimitive)?.contentOrNull

    /**
     * Quoted and unquoted integers both parse, while "12.5" gives null.
     */
    private fun JsonObject.long(name: String): Long? = string(name)?.toLongOrNull()

    private fun JsonObject.int(name: String): Int? = string(name)?.toIntOrNull()

    /**
     * Only "1" or "true" in any case is true; a missing key, "0", JSON null and anything else are
     * false.
     */
    private fun JsonObject.boolean(name: String): Boolean = when (val value = string(name)) {
        "1" -> true
        else -> value.equals("true", ignoreCase = true)
    }

    private fun HttpStatusCode.isCredentialsFailure(): Boolean =
        this == HttpStatusCode.Unauthorized || this == HttpStatusCode.Forbidden

    /**
     * Any 2xx status counts as success; redirects and other codes do not.
     */
    private fun HttpStatusCode.isSuccess(): Boolean = value in 200..299

    /**
     * Limit errors and Ktor request timeouts are mapped directly; everything else goes through
     * platformNetworkError, where anything other than a timeout or TLS result, unknown ones
     * included, becomes NETWORK.
     */
    private fun Throwable.safeCatalogError(): LiveCatalogError =
        when (this) {
            is CatalogLimitException -> LiveCatalogError.LIMIT_EXCEEDED
            is HttpRequestTimeoutException -> LiveCatalogError.TIMEOUT
            else -> when (platformNetworkError()) {
                ConnectionCheckError.TIMEOUT -> LiveCatalogError.TIMEOUT
                ConnectionCheckError.TLS -> LiveCatalogError.TLS
                else -> LiveCatalogError.NETWORK
            }
        }

    /**
     * Thrown only by readBody, so safeCatalogError can tell a size overflow apart from other
     * failures.
     */
    private class CatalogLimitException : IllegalStateException()
}

/**
 * True only for space, line feed, carriage return and tab, the whitespace JSON allows between
 * tokens.
 */
internal fun Int.isJsonWhitespace() = when (this) { 0x20, 0x0a, 0x0d, 0x09 -> true; else -> false }
