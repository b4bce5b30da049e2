/*
 * Fetches a VOD category list or a movie list from an Xtream player API endpoint and turns the
 * JSON objects in the response into catalog entries, enforcing byte, count and per-object limits.
 * The public entry points take one mutex, so only one load runs at a time. Next, load applies the
 * total and per-request timeouts and hands the response to readCategories or readMovies. Both pass
 * a callback to readObjects, which streams the body through a byte scanner. A callback returns
 * false once its count cap is reached, which ends the read and marks the catalog truncated rather
 * than failed.
 */
package com.melsazo.app.shared.catalog.vod

import com.melsazo.app.shared.catalog.CatalogLoadTrace
import com.melsazo.app.shared.catalog.CatalogRequestTimeouts
import com.melsazo.app.shared.catalog.catalogFailureKind
import com.melsazo.app.shared.catalog.catalogPosterReference
import com.melsazo.app.shared.catalog.parseProviderCatalogTimestamp
import com.melsazo.app.shared.catalog.providerCategoryIds
import com.melsazo.app.shared.catalog.safeCatalogExceptionName
import com.melsazo.app.shared.domain.connection.ConnectionProfile
import com.melsazo.app.shared.domain.connection.XtreamConnectionProfile
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.utils.io.cancel
import io.ktor.utils.io.readAvailable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class XtreamVodCatalogLoader(
    private val client: HttpClient,
    private val limits: VodCatalogLimits = VodCatalogLimits(),
    private val timeouts: CatalogRequestTimeouts = CatalogRequestTimeouts(),
) : VodCatalogSource {
    private val json = Json { ignoreUnknownKeys = true }

    // Only one catalog load runs at a time.
    private val singleFlight = Mutex()

    /**
     * The overloads without a trace build a fresh trace and delegate to the traced variants, so
     * they also wait on the mutex.
     */
    override suspend fun categories(profile: ConnectionProfile): VodLoadResult = categories(profile, CatalogLoadTrace("Movies", 0L))

    override suspend fun movies(profile: ConnectionProfile, categoryId: VodCategoryId?): VodLoadResult = movies(profile, categoryId, CatalogLoadTrace("Movies", 0L))

    override suspend fun categories(
        profile: ConnectionProfile,
        trace: CatalogLoadTrace,
    ): VodLoadResult = singleFlight.withLock {
        // Categories are never filtered, so no expected category id is passed.
        load(profile, action = "get_vod_categories", expectedCategoryRawId = null, trace = trace)
    }

    override suspend fun movies(
        profile: ConnectionProfile,
        categoryId: VodCategoryId?,
        trace: CatalogLoadTrace,
    ): VodLoadResult = singleFlight.withLock {
        load(
            profile = profile,
            action = "get_vod_streams",
            expectedCategoryRawId = categoryId?.value?.removePrefix("xtream-vod-category-"),
            trace = trace,
        )
    }

    private suspend fun load(
        profile: ConnectionProfile,
        action: String,
        expectedCategoryRawId: String?,
        trace: CatalogLoadTrace,
    ): VodLoadResult {
        // Non-Xtream profiles return Unavailable without sending a request or recording any trace
        // event.
        if (profile !is XtreamConnectionProfile) return VodLoadResult.Unavailable
        val stage = if (action == "get_vod_categories") "CATEGORIES" else "CATALOG"
        // Tracks the current stage so failures are reported against it.
        var requestStage = "${stage}_REQUEST"
        return try {
            withContext(Dispatchers.Default) {
                // The total timeout covers both the request and the parsing of the streamed body.
                // The inner timeout bounds only the client.get call.
                withTimeout(timeouts.catalogTotalTimeoutMillis) {
                    trace.measure(stage, "get" to true, "action" to action) {
                        trace.event("${stage}_START", "action" to action)
                        val response = try {
                            trace.measure(requestStage) {
                                withTimeout(timeouts.catalogRequestTimeoutMillis) {
                                    client.get(profile.playerApiUrl(action))
                                }
                            }
                        } finally {
                            // The END event is recorded even when the request throws.
                            trace.event("${requestStage}_END")
                        }
                        requestStage = "${stage}_PARSE"
                        if (action == "get_vod_categories") {
                            readCategories(response, trace)
                        } else {
                            readMovies(response, expectedCategoryRawId, trace)
                        }
                    }
                }
            }
        } catch (e: TimeoutCancellationException) {
            // A timeout becomes Failure and is recorded as a timeout event.
            trace.event("LOAD_TIMEOUT", "stage" to requestStage, "kind" to "TIMEOUT", "exception" to e.safeCatalogExceptionName())
            VodLoadResult.Failure
        } catch (e: CancellationException) {
            // Cancellation is logged with the stage it reached and then rethrown, so it propagates
            // instead of becoming a Failure result.
            trace.event("LOAD_CANCELLED", "stage" to requestStage)
            throw e
        } catch (e: Exception) {
            // Any other exception becomes Failure. Its kind decides between the timeout and
            // failure event names, and its name is recorded through safeCatalogExceptionName.
            val kind = e.catalogFailureKind()
            trace.event(if (kind == "TIMEOUT") "LOAD_TIMEOUT" else "LOAD_FAILURE", "stage" to requestStage, "kind" to kind, "exception" to e.safeCatalogExceptionName())
            VodLoadResult.Failure
        }
    }

    private suspend fun readCategories(response: HttpResponse, trace: CatalogLoadTrace): VodLoadResult {
        // The LinkedHashMap keeps provider order, and putIfAbsent keeps the first name seen for a
        // duplicate id.
        val categories = LinkedHashMap<VodCategoryId, VodCategory>()
        val stats = readObjects(response, limits.maxCategoryBytes) { row ->
            val rawId = row.string("category_id")?.trim().orEmpty()
            // Rows with a missing or blank id are dropped without counting toward skippedObjects.
            if (rawId.isNotEmpty()) {
                categories.putIfAbsent(
                    VodCategoryId("xtream-vod-category-$rawId"),
                    VodCategory(
                        id = VodCategoryId("xtream-vod-category-$rawId"),
                        name = row.string("category_name")?.trim()?.takeIf { it.isNotEmpty() } ?: "Uncategorized",
                    ),
                )
            }
            // Returning false stops the read. With maxCategories = 2, the second distinct category
            // makes 2 < 2 false, so reading stops with stoppedEarly set.
            categories.size < limits.maxCategories
        }
        trace.event("CATEGORIES_PARSED", "count" to categories.size, "bytes" to stats.receivedBytes, "skipped" to stats.skippedObjects)
        // The catalog is built only when the read outcome is valid; otherwise the result is
        // Failure.
        return stats.toResult {
            VodCatalog(
                categories = categories.values.toList(),
                movies = emptyList(),
                isTruncated = stats.stoppedEarly,
            )
        }
    }

    private suspend fun readMovies(
        response: HttpResponse,
        expectedCategoryRawId: String?,
        trace: CatalogLoadTrace,
    ): VodLoadResult {
        val movies = ArrayList<VodMovie>()
        // Maps each category to the positions of its movies in the movies list.
        val indices = LinkedHashMap<VodCategoryId, VodIntIndexBuffer>()
        val stats = readObjects(response, limits.maxMovieBytes) { row ->
            val rawCategory = row.string("category_id") ?: "uncategorized"
            if (expectedCategoryRawId == null || rawCategory == expectedCategoryRawId) {
                // Rows whose stream_id is missing or not numeric are dropped, and they are not
                // counted as skipped.
                row.toMovie(rawCategory)?.let { movie ->
                    val index = movies.size
                    movies += movie
                    // For example, movies at positions 0 and 2 in category "5" leave that
                    // category's buffer holding [0, 2].
                    indices.getOrPut(movie.categoryId) { VodIntIndexBuffer() }.add(index)
                }
            }
            movies.size < limits.maxMovies
        }
        trace.event("CATALOG_PARSED", "count" to movies.size, "categories" to indices.size, "bytes" to stats.receivedBytes, "skipped" to stats.skippedObjects)
        return stats.toResult {
            VodCatalog(
                categories = emptyList(),
                movies = movies,
                categoryIndexes = indices.mapValues { it.value.toIntArray() },
                isTruncated = stats.stoppedEarly,
            )
        }
    }

    /**
     * The catalog lambda runs only when the outcome is valid.
     */
    private fun VodReadOutcome.toResult(catalog: () -> VodCatalog): VodLoadResult =
        if (valid) VodLoadResult.Success(catalog()) else VodLoadResult.Failure

    // Streams the body through the object scanner, handing each parsed JSON object to [consume]
    // until it returns false or a byte limit is exceeded.
    private suspend fun readObjects(
        response: HttpResponse,
        byteLimit: Long,
        consume: (JsonObject) -> Boolean,
    ): VodReadOutcome {
        val channel = response.bodyAsChannel()
        // The scanner takes one byte at a time and returns the bytes of an object once it
        // completes, or null otherwise.
        val scanner = VodJsonObjectScanner(limits.maxObjectBytes)
        val buffer = ByteArray(limits.readBufferBytes)
        var receivedBytes = 0L
        var skippedObjects = 0
        try {
            while (true) {
                val read = channel.readAvailable(buffer, 0, buffer.size)
                // A negative read means the body has ended. Validity then depends on whether the
                // scanner finishes cleanly.
                if (read < 0) {
                    return VodReadOutcome(valid = scanner.finish(), stoppedEarly = false, receivedBytes = receivedBytes, skippedObjects = skippedObjects).also { channel.cancel() }
                } else if (read == 0) {
                    continue
                } else {
                    receivedBytes += read
                    // The limit is checked on the running total before the chunk is scanned. With
                    // a 1000-byte limit and 600-byte chunks, the second chunk brings the total to
                    // 1200, so none of its objects are consumed and the load fails.
                    if (receivedBytes > byteLimit) return VodReadOutcome(valid = false, stoppedEarly = false, receivedBytes = receivedBytes, skippedObjects = skippedObjects).also { channel.cancel() }
                    var index = 0
                    while (index < read) {
                        val raw = scanner.consume(buffer[index])
                        if (raw != null) {
                            // Objects that fail to parse, or that parse to something other than a
                            // JSON object, are counted in skippedObjects and do not stop the read.
                            val row = runCatching {
                                json.parseToJsonElement(raw.decodeToString()) as? JsonObject
                            }.getOrNull()
                            if (row == null) {
                                skippedObjects += 1
                            } else if (!consume(row)) {
                                // Stopping at a count cap is still a valid read, so the partial
                                // catalog succeeds and is flagged truncated.
                                return VodReadOutcome(valid = true, stoppedEarly = true, receivedBytes = receivedBytes, skippedObjects = skippedObjects).also { channel.cancel() }
                            }
                        }
                        index += 1
                    }
                }
            }
        } catch (throwable: Throwable) {
            // The body channel is cancelled on any throwable, cancellation included, before it is
            // rethrown.
            channel.cancel()
            throw throwable
        }
    }

    private fun JsonObject.toMovie(rawCategory: String): VodMovie? {
        // The stream_id may be a JSON string or number, but it must parse as a Long; the movie id
        // is built from the parsed value.
        val streamId = string("stream_id") ?: return null
        val numeric = streamId.toLongOrNull() ?: return null
        val primaryCategoryId = VodCategoryId("xtream-vod-category-$rawCategory")
        return VodMovie(
            id = VodMovieId("xtream-vod-$numeric"),
            name = string("name")?.trim()?.ifEmpty { null } ?: "Movie $numeric",
            categoryId = primaryCategoryId,
            posterUrl = catalogPosterReference(moviePosterFields),
            rating = string("rating")?.take(16),
            year = string("year")?.toIntOrNull()?.takeIf { it in 1888..3000 },
            providerAddedAt = parseProviderCatalogTimestamp(string("added")),
            additionalCategoryIds = providerCategoryIds("xtream-vod-category-") - "xtream-vod-category-$rawCategory",
        )
    }

    /**
     * Objects, arrays and JSON null yield null; any other primitive yields its content as text.
     */
    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
}
